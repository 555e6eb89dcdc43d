/*
 * A single shared receiver tells its listeners the active network type each time connectivity
 * changes. It registers itself for the connectivity broadcast on the application context when the
 * first listener arrives, and unregisters when the last one leaves. register and unregister are
 * synchronized to keep the listener list and the system registration in step. Delivery iterates a
 * copy-on-write list, so a listener may unregister itself inside update.
 */
package com.quarero.app.common.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.media.AppContext;

/**
 * Watches the phone's network: on every change its listeners get the type of the active network
 * (ConnectivityManager.TYPE_*, -1 when none is connected).
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    private static NetworkStateReceiver instance;
    private final List<StateListener> listeners = new CopyOnWriteArrayList<>();

    public interface StateListener {
        void update(int type);
    }

    /**
     * Created lazily; synchronized so two first callers get the same instance.
     */
    public static synchronized NetworkStateReceiver getInstance() {
        if (instance == null) {
            instance = new NetworkStateReceiver();
        }
        return instance;
    }

    /** The receiver is registered while there is at least one listener. */
    public synchronized void register(StateListener listener) {
        // Checked before adding, so the system registration happens only on the step from no
        // listeners to one.
        if (listeners.isEmpty()) {
            AppContext.get().registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // A duplicate listener is ignored, so one unregister removes it.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregister(StateListener listener) {
        // Only a listener that was actually removed can trigger unregistering, so removing an
        // unknown listener from an empty list does not unregister a second time.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            AppContext.get().unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Example: a connected Wi-Fi network gives ConnectivityManager.TYPE_WIFI; a network that
        // is present but not connected, or no network, gives -1.
        int type = info != null && info.isConnected() ? info.getType() : -1;
        for (StateListener listener : listeners) {
            listener.update(type);
        }
    }
}
