/*
 * Shows a splash screen, records a one-time install-vendor analytics event, and after a fixed
 * delay opens the model list. The delayed step finishes the splash itself, so it is left out of
 * the back stack.
 */
package com.ua.landador.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.ua.landador.R;
import com.ua.landador.analytics.Analytics;
import com.ua.landador.helper.Vendor;

public class SplashActivity extends Activity {

    /**
     * Delay in milliseconds before the model list opens.
     */
    private final long SPLASH_LENGTH = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        trackVendor();

        // After SPLASH_LENGTH ms, opens the model list and finishes, so Back does not return to
        // the splash. A splash already closed, by Back for one, opens nothing.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                Intent i = new Intent(SplashActivity.this, ModelListActivity.class);
                startActivity(i);

                SplashActivity.this.finish();
            }

        }, SPLASH_LENGTH);
    }

    /**
     * Runs its check only once per install: the flag lives in a private preferences file named
     * after this class. The flag is stored even when the vendor check is false, so the check never
     * repeats.
     */
    protected void trackVendor(){
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                SplashActivity.class.getName(), Context.MODE_PRIVATE);

        boolean isVendorTracked = prefs.getBoolean("vendorTracked", false);
        if(!isVendorTracked) {
            boolean isInstallFromComfy = Vendor.isInstallFromComfy(this);
            if (isInstallFromComfy){
                Analytics.trackVendor();
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("vendorTracked", true);
            // commit() writes synchronously, so the flag is saved before the splash moves on.
            editor.commit();
        }
    }
}
