/*
 * Shows the Wi-Fi screen that leads the user to a device connection: it displays the current
 * network name, opens system Wi-Fi settings, starts a connection, switches to advanced connect and
 * toggles a per-app net bridge preference. onCreate has three paths. It moves straight on when
 * DrHelper already reports a connection, finishes when DrHelper reports disconnecting, and
 * otherwise registers a receiver so that Wi-Fi state and connectivity broadcasts refresh the SSID
 * label. A connection attempt runs in ConnectingActivity, which is started for a result. Only a
 * RESULT_OK reply while DrHelper reports connected moves on to playback, and this activity
 * finishes whenever it hands off to playback or to advanced connect.
 */
package com.quarero.app.common.connect;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.blankj.utilcode.util.ToastUtils;
import com.quarero.app.common.helper.BaseActivity;
import com.quarero.app.common.helper.DrHelper;
import com.quarero.app.common.play.PlayActivity;

import analytics.Analytics;

import events.AnalyticsEvent;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;
import res.StyleRes;

import dialog.MessageDialog;

import app.media.WiFiUtils;

public class ConnectActivity extends BaseActivity {
    /**
     * Request code that onActivityResult matches to recognise the reply from ConnectingActivity.
     */
    private static final int REQUEST_CONNECTING = 1;

    /**
     * Registered only in the not-connected branch of onCreate and null otherwise; onDestroy relies
     * on that null check.
     */
    private BroadcastReceiver netStatusReceiver;
    private TextView ssid;

    private SwitchCompat enableNetBridgeBtn;
    /**
     * Opened in onCreate under a name built from the app ID, so each app ID keeps its own net
     * bridge value; it must be set before the getter or setter runs.
     */
    private SharedPreferences preferences;
    /**
     * When the key has never been written, the default is DrHelper's own enableNetBridge setting.
     */
    private boolean getNetBridgeValue(){
        return preferences.getBoolean("enable_net_bridge", DrHelper.get().enableNetBridge());
    }

    private void setNetBridgeValue(boolean value) {
        // apply() writes to disk in the background, but the new value is visible at once to the
        // next getNetBridgeValue call.
        preferences.edit().putBoolean("enable_net_bridge", value).apply();
    }

    private void openSystemWifiSetting() {
        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void toConnecting() {
        startActivityForResult(new Intent(this, ConnectingActivity.class), REQUEST_CONNECTING);
    }

    private void toPlayActivity() {
        // noPlayActivity selects the media-list screen instead of PlayActivity; in both cases this
        // activity then finishes so it is not left on the back stack.
        if (DrHelper.get().noPlayActivity()) {
            DrHelper.get().startMediaListVideo(this);
        } else {
            startActivity(new Intent(this, PlayActivity.class));
        }
        finish();
    }

    private void updateSSID() {
        // runOnUiThread runs the body at once when called on the UI thread and posts it otherwise,
        // so the TextView is only touched on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String ssidText;
                // The label has three outcomes: the readable SSID; an "unavailable" text when
                // Wi-Fi is ready but the name is empty or a placeholder; or "not connected" when
                // Wi-Fi is not ready.
                if (WiFiUtils.getInstance().isWifiReady()) {
                    ssidText = WiFiUtils.getInstance().getSsid();
                    // The system reports these placeholders when the real SSID is not readable
                    if (TextUtils.isEmpty(ssidText) || "0x".equals(ssidText) || "<unknown ssid>".equals(ssidText)) {
                        ssidText = getString(StringRes.ssid_unavailable);
                    }
                } else {
                    ssidText = getString(StringRes.wifi_not_connected);
                }
                ConnectActivity.this.ssid.setText(ssidText);
            }
        });
    }

    /**
     * Stores the advanced-connect choice through DrHelper.setAdvanceConnect.
     * ConnectingActivity.updateNormalConnect can set this flag back to false.
     */
    public void clickAdvance(View view) {
        DrHelper.setAdvanceConnect(true);
        // finish() follows, so pressing back on the advanced screen does not return here.
        startActivity(new Intent(this, ConnectAdvanceActivity.class));
        finish();
    }

    public void clickBack(View view) {
        onBackPressed();
    }

    public void clickConnect(View view) {
        // The analytics event fires on every tap, before any Wi-Fi check.
        Analytics.track(AnalyticsEvent.WIFI_TACHOGRAPH_LINK);
        // Order of checks: with Wi-Fi off, the settings dialog is shown. With Wi-Fi on and ready,
        // the app goes to ConnectingActivity. With Wi-Fi on but not ready, it still connects when
        // DrHelper has a saved network and shows a toast first. Otherwise the same settings dialog
        // is shown.
        if (WiFiUtils.getInstance().isWifiEnabled()) {
            if (WiFiUtils.getInstance().isWifiReady()) {
                toConnecting();
            } else if (DrHelper.hasSavedNetwork()) {
                ToastUtils.showShort(StringRes.connecting_saved_network);
                toConnecting();
            } else {
                new MessageDialog.MessageDialogBuilder(ConnectActivity.this)
                        .setTitle(StringRes.wifi_not_connected)
                        .setMessage(StringRes.connect_wifi_tip)
                        .setNegativeButton(StringRes.connect_dialog_cancel, null)
                        .setPositiveButton(StringRes.open_wifi_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                openSystemWifiSetting();
                            }
                        }).show();
            }
        } else {
            new MessageDialog.MessageDialogBuilder(ConnectActivity.this)
                    .setTitle(StringRes.wifi_not_connected)
                    .setMessage(StringRes.connect_wifi_tip)
                    .setNegativeButton(StringRes.connect_dialog_cancel, null)
                    .setPositiveButton(StringRes.open_wifi_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            openSystemWifiSetting();
                        }
                    }).show();
        }
    }

    public void clickHelp(View view) {
        // A new help dialog is built on every tap, and its window is set to bottom gravity, full
        // width and content height before show().
        final Dialog dialog = new AlertDialog.Builder(
                ConnectActivity.this,
                StyleRes.help_dialog_theme)
                .setView(LayoutRes.connect_help).create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
    }

    public void clickNetBridgeDes(View view){
        Dialog dialog = new MessageDialog.MessageDialogBuilder(ConnectActivity.this)
                .setTitle(StringRes.notice_title)
                .setMessage(StringRes.net_bridge_description)
                .setPositiveButton(StringRes.net_bridge_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        // Because the dialog cannot be cancelled, back and outside taps do not close it, and only
        // the confirm button dismisses it.
        dialog.setCancelable(false);
        dialog.show();
    }

    public void clickSystemWifi(View view) {
        openSystemWifiSetting();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both conditions must hold: a RESULT_OK reply moves on only if DrHelper also reports
        // connected at that moment. A cancelled reply leaves the user on this screen.
        if (requestCode == REQUEST_CONNECTING && resultCode == RESULT_OK) {
            if (DrHelper.get().isConnected()) {
                toPlayActivity();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_connect);
        ssid = findViewById(IdRes.ssid);

        // The preference file has to be opened before the switch reads its initial value below.
        preferences = getSharedPreferences("net_bridge_" + DrHelper.get().appID(), MODE_PRIVATE);
        enableNetBridgeBtn = findViewById(IdRes.enable_net_bridge_btn);
        enableNetBridgeBtn.setChecked(getNetBridgeValue());
        // Each toggle is saved right away through setNetBridgeValue.
        enableNetBridgeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setNetBridgeValue(b);
            }
        });
        // When the feature is off, the row is hidden and the stored value is forced to false, so a
        // true value saved earlier does not persist. The switch itself keeps its checked state.
        if (!DrHelper.get().enableNetBridge()){
            findViewById(IdRes.net_bridge_layout).setVisibility(View.GONE);
            setNetBridgeValue(false);
        }

        // Already connected goes straight to playback, and disconnecting finishes with a busy
        // toast. Only otherwise does the screen stay open and listen for network changes.
        if (DrHelper.get().isConnected()) {
            toPlayActivity();
        } else if (DrHelper.get().isDisconnecting()) {
            ToastUtils.showShort(StringRes.device_busy);
            finish();
        } else {
            netStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateSSID();
                }
            };

            IntentFilter netStatusFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
            netStatusFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // The registerReceiver overload that takes flags exists from Android O; earlier
            // versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(netStatusReceiver, netStatusFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(netStatusReceiver, netStatusFilter);
            }
            // Entering the normal connect path clears the advanced-connect flag that clickAdvance
            // sets.
            DrHelper.setAdvanceConnect(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers the onCreate branches that never register the receiver. Clearing
        // the field keeps a later call from unregistering it a second time.
        if (netStatusReceiver != null) {
            unregisterReceiver(netStatusReceiver);
            netStatusReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the label on every return to the foreground, so changes made elsewhere, such
        // as in system Wi-Fi settings, are shown.
        updateSSID();
    }

}
