/*
 * Holds the app-wide network and resource managers in static fields and builds them in init, which
 * must run before any code reads those fields.
 */
package com.ua.landador;

import android.content.Context;

import com.ua.landador.network.NetworkManager;

public class ComponentManager {

    public static NetworkManager networkManager;
    public static ResourceManager resourceManager;

    public static void init(Context context){
        networkManager = new NetworkManager(context);
        resourceManager = new ResourceManager();
        networkManager.init();
        resourceManager.init();
        Utils.init(context);
    }

}
