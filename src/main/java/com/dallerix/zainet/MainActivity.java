/*
 * Starts the app: onCreate registers this activity and its saved state with App, applies the
 * orientation, signals ZainetManager, shows the splash view, and after SPLASH_DURATION installs
 * ZainetMainController as root. onActivityResult hands results to the Facebook callback manager
 * first. onDestroy signals AppCustomization and ZainetManager, pairing onAppStop with onAppStart.
 */
package com.dallerix.zainet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;

import com.evsano.MandraActivity;

/**
 * The launcher: shows the splash, then the main tab controller.
 */
public class MainActivity extends MandraActivity {

    /**
     * Milliseconds the splash stays before the main controller replaces it.
     */
    public static final int SPLASH_DURATION = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The code calls network helpers on the main thread in places (menu, taps, after a download).
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        App.getInstance().savedInstanceState = savedInstanceState;
        App.getInstance().setActivity(this);
        AppCustomization.getInstance().setRequestedOrientation(this);
        ZainetManager.getInstance().onAppStart();

        setContentView(AppCustomization.getInstance().getSplashScreen());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the activity is already closing when the delay ends, the main controller is
                // not built.
                if (!isFinishing()) setRootViewController(new ZainetMainController(MainActivity.this));
            }
        }, SPLASH_DURATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        App.getInstance().getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        AppCustomization.getInstance().onActivityDestroy();
        ZainetManager.getInstance().onAppStop();
        super.onDestroy();
    }
}
