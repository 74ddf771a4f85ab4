/*
 * Holds app-wide constants: the store link, package prefix, server address with its query suffix,
 * debug switch and an analytics key.
 */
package com.ua.landador;

public class Settings {	
	public static final String UPDATE_APP_MARKET_URL="market://details?id=com.ua.landador";
	public static final String APP_PREFIX = "com.ua.landador";	
    /**
     * The system property "com.ua.landador.server" points the app at another catalogue server.
     */
    public static final String SERVER_DOMAIN = System.getProperty("com.ua.landador.server", "http://catalog.example");
	/**
	 * Starts with &, so it is added as one more query parameter.
	 */
	public static final String SERVER_POSTFIX = "&from=AndroidApplication";
	
	public static final boolean DEBUG = true;
	
	public static final String FLURRY_KEY = "YOUR_FLURRY_KEY"; 
}
