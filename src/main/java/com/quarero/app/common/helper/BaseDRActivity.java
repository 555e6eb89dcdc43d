/*
 * Base activity for screens that need a live device connection: it listens on a local broadcast
 * for connection state changes and closes itself when DrHelper reports disconnecting or
 * disconnected. The receiver is registered in onCreate and removed in onDestroy, and subclasses
 * act through onClick and onDisconnected.
 */
package com.quarero.app.common.helper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

/**
 * <p>
 * 基类
 */
@SuppressLint("Registered")
public class BaseDRActivity extends BaseActivity implements View.OnClickListener {

    private BroadcastReceiver deviceStateReceiver;

    private void deviceStateOff() {
        // Does nothing when no receiver is registered; clearing the field lets deviceStateOn
        // register again.
        if (deviceStateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceStateReceiver);
            deviceStateReceiver = null;
        }
    }

    private void deviceStateOn() {
        // This guard keeps a second call from registering a second receiver.
        if (deviceStateReceiver != null) {
            return;
        }
        deviceStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast carries no state; the current state is read from DrHelper, so a
                // state change that is not a disconnect is ignored.
                if (DrHelper.get().isDisconnecting() || DrHelper.get().isDisconnected()) {
                    // The subclass hook runs before finish, while the activity is still open.
                    onDisconnected();
                    finish();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("DrHelper.STATE_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceStateReceiver, intentFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceStateOn();
    }

    public void setClickListener(View... v) {
        for (View view : v) {
            // Null views are skipped, so callers can pass views that may be absent.
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops state broadcasts from reaching a destroyed
        // activity.
        deviceStateOff();
        super.onDestroy();
    }

    public void onDisconnected() {}

}
