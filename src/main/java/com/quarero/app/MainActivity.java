package com.quarero.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.app.common.connect.ConnectActivity;
import com.quarero.app.mstar.MstarLauncher;

/**
 * The launcher. It waits for AppOpenManager's splash-ad finish notice, or for its own time-out
 * when none comes, then boots the Mstar plugin on the main thread and opens ConnectActivity.
 */
public class MainActivity extends Activity {
    /** Longer than the ad's own 5 s time-out, so a late ad still ends the wait itself. */
    private static final long SPLASH_TIMEOUT_MS = 6000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            start();
        }
    };

    private final BroadcastReceiver splashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(AppOpenManager.NOTIFY_SPLASH_AD_FINISH, false)) {
                start();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(splashReceiver, new IntentFilter(AppOpenManager.INTENT_ACTION_SPLASH_AD));
        handler.postDelayed(timeout, SPLASH_TIMEOUT_MS);
    }

    /**
     * Runs once, on the first of the notice and the time-out.
     */
    private void start() {
        if (started) {
            return;
        }
        started = true;
        handler.removeCallbacks(timeout);
        MstarLauncher.boot();
        startActivity(new Intent(this, ConnectActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(timeout);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(splashReceiver);
        super.onDestroy();
    }
}
