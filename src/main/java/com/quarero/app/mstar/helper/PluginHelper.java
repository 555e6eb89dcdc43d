/*
 * Wires the plugin into the shared DrHelper framework and listens for disconnect requests. init
 * registers DrCallbackImpl, stores the context, sets up the media and sign-in helpers, registers a
 * local broadcast receiver and starts DeviceKit last. release unregisters that receiver. All state
 * is static and shared across the process.
 */
package com.quarero.app.mstar.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.app.common.helper.DrHelper;
import com.quarero.app.common.helper.SignInManager;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.dao.MediaDataAccess;
import com.quarero.app.mstar.device.DeviceKit;
import com.quarero.app.mstar.eyes.medialist.config.devices.MediaConfigImpl;

import analytics.Analytics;
import events.AnalyticsEvent;

/**
 * Initializes and releases the plugin.
 */

public class PluginHelper {

    /**
     * Set to true when a switch-device broadcast arrives, and nothing in this class resets it.
     */
    public static boolean switchDevice = false;
    private static Context appContext;

    private static BroadcastReceiver pluginBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "DrHelper.ACTION_DISCONNECT":
                    disConnect();
                    break;
                case "DrHelper.ACTION_SWITCH_DEVICE":
                    switchDevice = true;
                    disConnect();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Disconnects only when a connection exists or is being made, so a broadcast that arrives
     * while already disconnected does nothing.
     */
    private static void disConnect() {
        if (DeviceKit.isConnected() || DeviceKit.isConnecting()) {
            DeviceKit.disConnect();
        }
    }

    public static void init(Context context) {
        DrHelper.init(new DrCallbackImpl());

        // appContext must be set before registerBroadcast, which reads it to get the
        // LocalBroadcastManager.
        appContext = context;

        MediaConfig.init(new MediaConfigImpl());
        MediaDataAccess.init(context);
        SignInManager.init(context);

        registerBroadcast();
        Analytics.track(AnalyticsEvent.LUNCH_PLUGIN);

        DeviceKit.init();
    }

    private static void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("DrHelper.ACTION_DISCONNECT");
        filter.addAction("DrHelper.ACTION_SWITCH_DEVICE");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(pluginBroadcastReceiver, filter);
    }

    public static void release() {
        // appContext stays null until init runs, so calling release before init does nothing.
        if (appContext != null) {
            unRegisterBroadcast();
        }
    }

    private static void unRegisterBroadcast() {
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(pluginBroadcastReceiver);
    }

}
