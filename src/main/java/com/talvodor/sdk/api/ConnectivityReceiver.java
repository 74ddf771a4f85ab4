/*
 * Handles connectivity broadcasts: on loss it has the shared ApiManager cancel uploading, and on
 * any other connectivity change it schedules uploads and then forces one.
 */
package com.talvodor.sdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Class that checks device network connectivity
 * and call API manager upload scheduler.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra defaults to false, so such broadcasts count as connected.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (noConnectivity) {
            ApiManager.getInstance(context).cancelUpload();
        } else {
            ApiManager.getInstance(context).scheduleUpload();
            ApiManager.getInstance(context).forceUpload();
        }
    }
}
