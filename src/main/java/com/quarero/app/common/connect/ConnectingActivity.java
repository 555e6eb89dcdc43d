/*
 * Runs one device connection attempt and shows its progress: an animation while DrHelper connects,
 * then a success, failure or back image. Two receivers feed it. System Wi-Fi state and
 * connectivity broadcasts refresh the SSID label. Local "DrHelper.STATE_CHANGED" broadcasts are
 * parsed into a DrHelper.State and routed through onStateChanged. A CONNECTED state records the
 * connection, may offer to download event video when DrHelper asks to switch storage, and can end
 * in doFinish returning RESULT_OK to the caller. A disconnect or rejection instead shows the retry
 * button and log link. Backing out while connecting asks for confirmation, then disconnects and
 * returns RESULT_CANCELED.
 */
package com.quarero.app.common.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.ToastUtils;
import com.quarero.app.common.helper.BaseActivity;
import com.quarero.app.common.helper.DrHelper;
import com.quarero.app.common.play.PlayActivity;

import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;
import res.StyleRes;

import app.media.PlaybackState;
import app.media.SpUtils;
import app.media.WiFiUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.core.content.ContextCompat;

import dialog.MessageDialog;

public class ConnectingActivity extends BaseActivity {
    private BroadcastReceiver netStatusReceiver;
    /**
     * Local-broadcast receiver: it is non-null only while registered by deviceStateOn, and
     * deviceStateOff sets it back to null.
     */
    private BroadcastReceiver deviceStateReceiver;
    private TextView logLink;
    private Button retry;
    private ImageView connectGif;
    private TextView ssid;
    /**
     * Loaded once in onCreate and reused on every retry; it may be null, which the start and stop
     * helpers check.
     */
    private AnimationDrawable connectAnimation = null;
    /**
     * Kept so that a second showHelp replaces the open dialog and onDestroy can dismiss it.
     */
    private AlertDialog helpDialog;

    private void connected() {
        // Settles the advanced-connect flag first; its errors are swallowed, so they never stop
        // the steps below.
        updateNormalConnect();
        // Records, under the app ID as key, that this app has reached a connected state.
        SpUtils.get("SP_CONNECTED_DR").putBoolean(DrHelper.get().appID(), true);
        DrHelper.get().saveSsidAndPwdToSync();
        // When switchStorage is true, the ending waits for the user to choose download or skip;
        // otherwise the activity finishes with RESULT_OK at once.
        if (DrHelper.get().switchStorage()) {
            new MessageDialog.MessageDialogBuilder(this)
                    .setMessage(StringRes.switch_storage_message)
                    .setPositiveButton(StringRes.download_event_video, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            downloadEventVideo();
                        }
                    })
                    .setNegativeButton(StringRes.skip_download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            doFinish();
                        }
                    })
                    .show();
        } else {
            doFinish();
        }
    }

    private void deviceStateOff() {
        if (deviceStateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceStateReceiver);
            deviceStateReceiver = null;
        }
    }

    private void deviceStateOn() {
        // This guard keeps repeated calls from registering a second receiver.
        if (deviceStateReceiver != null) {
            return;
        }

        deviceStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents that parseState cannot map give null and are ignored.
                DrHelper.State state = DrHelper.parseState(intent);
                if (state != null) {
                    onStateChanged(state);
                }
            }
        };

        // Registered through LocalBroadcastManager, so only broadcasts sent in-process through
        // that manager reach it.
        IntentFilter deviceFilter = new IntentFilter("DrHelper.STATE_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceStateReceiver, deviceFilter);
    }

    private void disconnected() {
        // Leaves the activity open in a failed state: retry and log link become visible, the
        // failure image is shown and the SSID label is refreshed.
        retry.setVisibility(View.VISIBLE);
        logLink.setVisibility(View.VISIBLE);
        stopFailed();
        updateSSID();
    }

    private void doFinish() {
        stopConnected();
        // The result must be set before finish() so the caller's onActivityResult receives
        // RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    private void downloadEventVideo() {
        // While playback is running the download is skipped and the activity finishes at once. On
        // the other path this method does not finish the activity itself.
        if (PlaybackState.getRunning()) {
            doFinish();
            return;
        }

        new EventAutoDownloader(this);
    }

    private void hideHelp() {
        if (helpDialog != null) {
            helpDialog.dismiss();
            helpDialog = null;
        }
    }

    private void onStateChanged(DrHelper.State state) {
        // States not listed here are ignored, and the screen stays as it is.
        switch (state) {
            case CONNECTED:
                connected();
                break;
            case REJECTED_BY_TIMA:
                // A rejection shows its notice and then the same failed layout as a plain
                // disconnect.
                showRejected();
                disconnected();
                break;
            case DISCONNECTED:
                disconnected();
                break;
        }
    }

    private void openSystemWifiSetting() {
        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showHelp() {
        // Any open help dialog is dismissed first, so at most one exists.
        hideHelp();
        helpDialog = new AlertDialog.Builder(this, StyleRes.help_dialog_theme)
                .setView(LayoutRes.connect_help).create();
        Window window = helpDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        helpDialog.show();
    }

    private void showRejected() {
        new MessageDialog.MessageDialogBuilder(this)
                .setTitle(StringRes.notice_title)
                .setMessage(StringRes.rejected_message)
                .setPositiveButton(StringRes.rejected_confirm, null)
                .show();
    }

    private void startAnimation() {
        // The animation is set as the image again on every start, because the stop helpers replace
        // it with a static image.
        connectGif.setImageDrawable(connectAnimation);
        if (connectAnimation != null && !connectAnimation.isRunning()) {
            connectAnimation.start();
        }
    }

    private void startConnecting() {
        // INVISIBLE rather than GONE keeps the views' layout space, so nothing shifts between
        // attempts.
        retry.setVisibility(View.INVISIBLE);
        logLink.setVisibility(View.INVISIBLE);
        startAnimation();
        // Reached from onCreate and from every retry tap, so each call begins a fresh attempt with
        // the connecting layout.
        DrHelper.get().connect();
    }

    private void stopAnimation() {
        if (connectAnimation != null && connectAnimation.isRunning()) {
            connectAnimation.stop();
        }
    }

    private void stopBack() {
        // Each stop helper halts the animation and then sets a fixed image: back for leaving,
        // success for a finished connection, failed for a disconnect.
        stopAnimation();
        connectGif.setImageResource(DrawableRes.connect_back);
    }

    private void stopConnected() {
        stopAnimation();
        connectGif.setImageResource(DrawableRes.connect_success);
    }

    private void stopFailed() {
        stopAnimation();
        connectGif.setImageResource(DrawableRes.connect_failed);
    }

    private void updateNormalConnect() {
        try {
            // Acts only while advanced connect is on. It clears the flag when
            // Connector.checkPermission returns false for the current SSID and BSSID. A null
            // WifiManager, SSID or BSSID leaves the flag as it is, and any exception is printed
            // and swallowed.
            if (DrHelper.isAdvanceConnect()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                String ssid = WiFiUtils.getInstance().getSsid();
                String bssid = WiFiUtils.getInstance().getBssid();
                if (wifiManager != null && ssid != null && bssid != null
                        && !Connector.checkPermission(wifiManager, ssid, bssid)) {
                    DrHelper.setAdvanceConnect(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateSSID() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String ssidText;
                if (WiFiUtils.getInstance().isWifiReady()) {
                    ssidText = WiFiUtils.getInstance().getSsid();
                    // The system reports these placeholders when the real SSID is not readable
                    if (TextUtils.isEmpty(ssidText) || "0x".equals(ssidText) || "<unknown ssid>".equals(ssidText)) {
                        ssidText = getString(StringRes.ssid_unavailable);
                    }
                } else {
                    // When Wi-Fi is not ready during an attempt with a saved network, the label
                    // says it is connecting to the saved network instead of "not connected". This
                    // is the same text as the toast ConnectActivity shows.
                    if (DrHelper.get().isConnecting() && DrHelper.hasSavedNetwork()) {
                        ssidText = getString(StringRes.connecting_saved_network);
                    } else {
                        ssidText = getString(StringRes.wifi_not_connected);
                    }
                }
                ConnectingActivity.this.ssid.setText(ssidText);
            }
        });
    }

    public void clickBack(View view) {
        onBackPressed();
    }

    public void clickHelp(View view) {
        showHelp();
    }

    public void clickLog(View view) {
        startActivity(new Intent(this, ConnectionLogActivity.class));
    }

    public void clickRetry(View view) {
        startConnecting();
    }

    /**
     * Outside of connecting, a tap opens the system Wi-Fi settings.
     */
    public void clickWifi(View view) {
        // During an attempt, the settings screen is not opened and a busy toast is shown instead.
        if (DrHelper.get().isConnecting()) {
            ToastUtils.showShort(StringRes.device_busy);
        } else {
            openSystemWifiSetting();
        }
    }

    public void doFinishUI() {
        // Wraps doFinish in runOnUiThread, so callers on other threads can finish the activity
        // safely with RESULT_OK.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doFinish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While connecting, leaving needs confirmation. "Stop" shows the back image, tells
        // DrHelper to disconnect and returns RESULT_CANCELED; "continue" only closes the dialog.
        if (DrHelper.get().isConnecting()) {
            new MessageDialog.MessageDialogBuilder(ConnectingActivity.this)
                    .setTitle(StringRes.stop_connecting_title)
                    .setNegativeButton(StringRes.continue_connecting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setPositiveButton(StringRes.stop_connecting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            stopBack();
                            DrHelper.get().disConnect();
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }).create().show();
        } else {
            // No result is set here, so the caller receives the default RESULT_CANCELED.
            stopBack();
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_connecting);
        logLink = findViewById(IdRes.log_link);
        logLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        retry = findViewById(IdRes.retry);
        connectGif = findViewById(IdRes.connect_gif);
        ssid = findViewById(IdRes.ssid);
        connectAnimation = (AnimationDrawable) ContextCompat.getDrawable(this, DrawableRes.connecting);

        // Both receivers are registered before the state check below, so onDestroy always has them
        // to unregister, even when this activity finishes at once.
        netStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateSSID();
            }
        };

        IntentFilter netStatusFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        netStatusFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(netStatusReceiver, netStatusFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(netStatusReceiver, netStatusFilter);
        }

        deviceStateOn();

        // If already connected, the app goes straight to PlayActivity; if disconnecting, it
        // finishes with a busy toast. Only otherwise does an attempt start.
        if (DrHelper.get().isConnected()) {
            startActivity(new Intent(this, PlayActivity.class));
            finish();
        } else if (DrHelper.get().isDisconnecting()) {
            ToastUtils.showShort(StringRes.device_busy);
            finish();
        } else {
            startConnecting();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the help dialog and drops both receivers so none of them outlive the activity.
        hideHelp();
        deviceStateOff();
        if (netStatusReceiver != null) {
            unregisterReceiver(netStatusReceiver);
            netStatusReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the label on every return, for example from the system Wi-Fi settings opened
        // by clickWifi.
        updateSSID();
    }

}
