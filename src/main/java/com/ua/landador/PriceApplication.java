/*
 * Application entry point that builds the shared components, optionally opens the debug log file,
 * then configures and starts BMT tracking and records a load event.
 */
package com.ua.landador;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.talvodor.sdk.tracking.BMT;
import com.talvodor.sdk.tracking.Configuration;
import com.talvodor.sdk.tracking.Event;
import com.talvodor.sdk.tracking.ExtraData;

public class PriceApplication extends Application {

    public static final String TAG = "PriceApplication";

    @Override
    public void onCreate() {
        super.onCreate();

        ComponentManager.init(this);
        if (Debug.writeToFile) {
            Debug.initialize(this);
        }
        initBMT();
    }

    /**
     * Reorder-to-front brings an existing instance of the target activity forward instead of
     * stacking a new one, and single-top reuses it when it is already on top.
     */
    public static void showModelListActivity(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public void initBMT() {
        int BMT_API_KEY = 0; // BMT API key placeholder

        // Uploads run every half hour, gzip follows the DEBUG flag, and uncaught exception
        // tracking is turned on.
        Configuration bmtConfiguration = new Configuration.Builder()
                .setUploadInterval(Configuration.UploadInterval.HALF_HOUR)
                .setGZIPEnabled(BuildConfig.DEBUG)
                .setLogcatEnabled(true)
                .setUncaugthExceptionTracking(true)
                .build();

        BMT.init(this, BMT_API_KEY, bmtConfiguration);
        BMT.SessionData.addExtraData(new ExtraData("app", "Dev Price Android"));
        BMT.track(new Event(Event.Type.OTHER,"Application loaded"));
    }

}
