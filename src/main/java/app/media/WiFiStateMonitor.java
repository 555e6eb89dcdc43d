/*
 * Watches Wi-Fi in two ways and reports to the registered listeners. A background thread polls
 * WiFiUtils every CHECK_INTERVAL_MS for a change in readiness (adapter on with an IP) or in
 * network id, and calls onWiFiConnected or onWiFiDisconnected. A broadcast receiver for
 * WIFI_STATE_CHANGED_ACTION calls onWiFiEnable or onWiFiDisable. start calls stop first, so
 * starting again replaces the thread and the receiver instead of adding more. Listeners sit in a
 * copy-on-write list and can be added while either path iterates over it.
 */
package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WiFiStateMonitor {
    /**
     * Last readiness and network id seen by the poll thread. start seeds them so the first cycle
     * reports only a real change.
     */
    public boolean lastConnected;
    public int lastNetworkId;

    public List<WiFiStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Poll period in milliseconds. Shorter values detect changes sooner but query WifiManager more
     * often.
     */
    public static long CHECK_INTERVAL_MS = 800L;

    public static WiFiStateMonitor create() {
        return new WiFiStateMonitor();
    }

    public void addListener(WiFiStateListener listener) {
        listeners.add(listener);
    }

    public Thread monitorThread;

    //轮询WiFi连接状态与网络ID, 发生变化时通知监听器
    public void start() {
        // Removes any earlier receiver and stops any earlier thread, so each start leaves one of
        // each running.
        stop();

        lastConnected = WiFiUtils.getInstance().isWifiReady();
        lastNetworkId = WiFiUtils.getInstance().getNetworkId();
        monitorThread = new Thread() {
            @Override
            public void run() {
                // The loop keeps running until stop sets monitorThread to null. The check runs
                // once per cycle, after the sleep and the notifications.
                while (monitorThread != null) {
                    SleepUtils.sleep(CHECK_INTERVAL_MS);
                    boolean newConnect = WiFiUtils.getInstance().isWifiReady();
                    int newNetworkID = WiFiUtils.getInstance().getNetworkId();
                    // A change in either value fires. For example, roaming from network 3 to
                    // network 5 while staying ready calls onWiFiConnected again without a
                    // disconnect in between.
                    if (lastConnected != newConnect || lastNetworkId != newNetworkID) {
                        lastConnected = newConnect;
                        lastNetworkId = newNetworkID;
                        Log.d("WiFiStateMonitor", "newConnect:" + newConnect + ", newNetworkID:" + newNetworkID);
                        for (WiFiStateListener listener : listeners) {
                            if (newConnect) {
                                listener.onWiFiConnected();
                            } else {
                                listener.onWiFiDisconnected();
                            }
                        }
                    }
                }
            }
        };
        monitorThread.start();


        // On API 26 and above the receiver is registered as not exported, so other apps cannot
        // send it this action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppContext.get().registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            AppContext.get().registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        }
    }

    public void stop() {
        try {
            // Unregistering a receiver that is not registered throws; this is ignored so stop()
            // works before start().
            AppContext.get().unregisterReceiver(wifiStateReceiver);
        } catch (Exception e) {
            //ignore
        }
        // The field is cleared before interrupt so that the loop sees null and exits. join then
        // blocks the caller until the poll thread has finished its current cycle.
        if (monitorThread != null) {
            Thread oldThread = monitorThread;
            monitorThread = null;
            oldThread.interrupt();
            try {
                oldThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the enabled state from WiFiUtils when the broadcast arrives, not from the intent
     * extras. Each state broadcast, including transitional ones, therefore produces one enable or
     * one disable call per listener.
     */
    public BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WiFiUtils.getInstance().isWifiEnabled()) {
                for (WiFiStateListener listener : listeners) {
                    listener.onWiFiEnable();
                }
            } else {
                for (WiFiStateListener listener : listeners) {
                    listener.onWiFiDisable();
                }
            }
        }
    };

    /**
     * Callbacks arrive on two threads: enable and disable come from the receiver on the main
     * thread, and connected and disconnected come from the poll thread.
     */
    public interface WiFiStateListener {

        void onWiFiEnable();

        void onWiFiDisable();

        void onWiFiConnected();

        void onWiFiDisconnected();
    }
}
