package com.ua.landador;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
