/*
 * Runs a caller-supplied Runnable whenever a local "DrHelper.STATE_CHANGED" broadcast arrives
 * while DrHelper reports disconnecting or disconnected. Registration starts in the constructor.
 * deviceStateOff unregisters and clears the receiver so that deviceStateOn can register again, and
 * deviceStateOn does nothing while a receiver is registered.
 */
package com.quarero.app.common.medialist;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quarero.app.common.helper.DrHelper;

public class StateDisconnectWatcher {

  private BroadcastReceiver deviceStateReceiver;
  private Context context;
  private Runnable disconnectRunnable;

  public StateDisconnectWatcher(Context context, Runnable disconnectRunnable) {
    this.context = context;
    this.disconnectRunnable = disconnectRunnable;
    deviceStateOn();
  }

  public void deviceStateOff() {
    if (deviceStateReceiver != null) {
      LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
      lbm.unregisterReceiver(deviceStateReceiver);
      deviceStateReceiver = null;
    }
  }

  public void deviceStateOn() {
    if (deviceStateReceiver != null) {
      return;
    }

    deviceStateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Each matching broadcast runs the Runnable again, so it may run more than once during one
        // disconnect.
        if (DrHelper.get().isDisconnecting() || DrHelper.get().isDisconnected()) {
          disconnectRunnable.run();
        }
      }
    };

    IntentFilter intentFilter = new IntentFilter("DrHelper.STATE_CHANGED");
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
    lbm.registerReceiver(deviceStateReceiver, intentFilter);
  }
}
