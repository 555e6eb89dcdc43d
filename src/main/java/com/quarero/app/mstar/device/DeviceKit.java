/*
 * Runs the connection to a dashcam over its Wi-Fi access point and keeps the results in static
 * state. connect() marks the state CONNECTING and starts a Wi-Fi listener. It then either prepares
 * at once on ready Wi-Fi, or re-enables the saved camera network under a 20 s watchdog. prepare()
 * resolves the camera address, and after binding, checkAPI() queries recording, time, settings,
 * stream and id on a background thread. Success saves the network id and sets CONNECTED; failures,
 * timeouts and Wi-Fi loss lead to disConnect(), which tears everything down. init() must run
 * first, because every delayed task is posted through its Handler.
 */
package com.quarero.app.mstar.device;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.quarero.app.common.devices.mstar.device.ApiCallback;
import com.quarero.app.common.devices.mstar.device.DeviceApi;
import com.quarero.app.common.devices.mstar.device.beans.AllSettingsResponse;
import com.quarero.app.common.devices.mstar.device.beans.CamIdResponse;
import com.quarero.app.common.devices.mstar.device.beans.CameraMenuResponse;
import com.quarero.app.common.devices.mstar.device.beans.DeviceResponse;
import com.quarero.app.common.devices.mstar.device.beans.NetWiFiResponse;
import com.quarero.app.common.devices.mstar.device.beans.RecordResponse;
import com.quarero.app.common.devices.mstar.device.beans.RtspAVResponse;
import com.quarero.app.common.helper.DRApplication;
import com.quarero.app.common.helper.DrHelper;
import com.quarero.app.mstar.config.DVRConfig;

import res.StringRes;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.media.WiFiUtils;
import app.media.WiFiStateMonitor;
import app.media.AppContext;

public class DeviceKit {

    /**
     * Host, with an optional :port, from which every camera URL is built; it holds the configured
     * default until prepare() replaces it with the Wi-Fi gateway address.
     */
    public static String deviceIP = DVRConfig.DEVICE_IP;
    public static boolean sdcardFormatted;
    /**
     * Milliseconds the saved-network watcher waits for Wi-Fi before it gives up, here 20 s.
     */
    private static final long CONNECT_AP_TIMEOUT = 20000;
    private static final String SP_IS_RTSP_STREAM = "is_rtsp_stream";
    /**
     * Grace period of 10 s during which a connected session survives a Wi-Fi drop before
     * disConnect() runs.
     */
    public static final long RECONNECT_WIFI_TIMEOUT = 10 * 1000;
    /**
     * Filled by checkAPI() only after the record-status query succeeds, and null before that;
     * saveSsidAndPwdToSync() and isNewChipset() check for null.
     */
    public static AllSettingsResponse settings;
    /**
     * Starts at ING and becomes DONE only at the end of a successful checkAPI() run.
     */
    public static DrHelper.SettingsStatus fetchAllSettingStatus = DrHelper.SettingsStatus.SETTINGS_STATUS_ING;
    private static String[] cameraMode = {"0", "1", "2", "3", "4", "5"};
    private static int cameraModeLooper = 0;
    /**
     * Starts IDLE; assignments go through setState(), which also posts the new state through
     * DrHelper.
     */
    private static DrHelper.State state = DrHelper.State.IDLE;
    /**
     * Id of the Wi-Fi network taken to be the camera's, compared with the current network in
     * onWifiConnectivityChanged(); -1 when none is known.
     */
    private static int networkId = -1;
    /**
     * Created by init(); the connect watcher and the delayed disconnect are both posted on it.
     */
    private static Handler handler;
    private static final String TAG = "DeviceKit";
    private static StringBuilder diagnoseBuilder;
    public static boolean recordStatus;
    private static WiFiStateMonitor wifiStateMonitor;
    /**
     * Pending timeout for a saved-network connect; non-null means an attempt is under way, which
     * isConnectingWifi() reports.
     */
    private static Runnable connectWifiWatcher;
    /**
     * Pending delayed disConnect() started after Wi-Fi drops while connected; it is cancelled when
     * Wi-Fi comes back on the same network.
     */
    private static Runnable pendingDisConnect;

    /**
     * Live RTSP URL built in checkAPI(); null until the first check gets past the record-status
     * query.
     */
    public static String rtspLive;
    public static String camId;

    private static final DateFormat sTIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);

    /**
     * Only one check runs at a time: a non-null connectThread means a check is in progress, and
     * this call returns. Each query inside the thread is synchronous, so the steps run strictly in
     * order.
     */
    private static synchronized void checkAPI() {
        if (connectThread != null) {
            return;
        }
        DrHelper.addConnectLog(getString(StringRes.diagnose_tip_api_api_start));
        connectThread = new Thread() {
            @Override
            public void run() {
                // Record status is the gate: if it fails, none of the other queries run and the
                // connect fails.
                RecordResponse responseRecordGet = DeviceApi.getRecordStatus(ApiCallback.sync(RecordResponse.class));
                DrHelper.addConnectLog(getString(StringRes.diagnose_tip_api_record_state) + responseRecordGet.status);
                if (responseRecordGet.isOK()) {
                    recordStatus = responseRecordGet.recording;
                    DrHelper.addConnectLog(getString(StringRes.diagnose_tip_api_record_time));
                    DeviceResponse responseTime = DeviceApi.setDeviceTime(ApiCallback.sync());
                    DrHelper.addConnectLog(getString(StringRes.diagnose_tip_api_record_time_result) + responseTime.isOK());

                    // The camera menu and the access-point credentials come from separate queries
                    // and are attached to this settings object, which isNewChipset() and
                    // saveSsidAndPwdToSync() later read.
                    settings = DeviceApi.getAllSettings(ApiCallback.sync(AllSettingsResponse.class));
                    DrHelper.addConnectLog(getString(StringRes.diagnose_tip_api_setting_info) + settings.isOK());
                    settings.cameraMenu = DeviceApi.getProperties("Camera.Menu.*", ApiCallback.sync(CameraMenuResponse.class));
                    DrHelper.addConnectLog(getString(StringRes.diagnose_tip_api_camera_menu) + settings.cameraMenu.isOK());
                    NetWiFiResponse netWiFiResponse = DeviceApi.getProperties("Net.WIFI_AP.*", ApiCallback.sync(NetWiFiResponse.class));
                    settings.ssid = netWiFiResponse.ssid;
                    settings.password = netWiFiResponse.password;

                    DrHelper.addConnectLog(getString(StringRes.diagnose_tip_api_wifi_info) + netWiFiResponse.isOK());
                    RtspAVResponse rtspAVResponse = DeviceApi.getProperties("Camera.Preview.RTSP.av", ApiCallback.sync(RtspAVResponse.class));
                    rtspLive = getRTSPPrefix() + "/liveRTSP/av" + rtspAVResponse.line;
                    DrHelper.addConnectLog(getString(StringRes.diagnose_tip_api_rtsp_info) + rtspAVResponse.isOK());

                    // A failed camera-id query keeps the previous camId and does not stop the
                    // connect.
                    CamIdResponse camIdResponse = DeviceApi.getCamID(ApiCallback.sync(CamIdResponse.class));
                    if (camIdResponse.isOK()) {
                        camId = camIdResponse.camId;
                    }
                    // Set before onCheckAPISucceeded(), so the settings status already reads DONE
                    // by the time CONNECTED is posted.
                    fetchAllSettingStatus = DrHelper.SettingsStatus.SETTINGS_STATUS_DONE;
                    onCheckAPISucceeded();
                } else {
                    DrHelper.addConnectLog(getString(StringRes.diagnose_tip_api_error, responseRecordGet.status));
                    onCheckAPIFailed();
                }
                // Cleared on both paths, so the next checkAPI() can start once this run has
                // finished.
                connectThread = null;
            }
        };
        connectThread.start();
    }

    /**
     * Opens a new diagnostic log, then goes straight to prepare() if Wi-Fi is already up;
     * otherwise it tries to bring up the saved camera network.
     */
    private static void checkWifi() {
        DrHelper.newConnectLog();
        DrHelper.addConnectLog(getString(StringRes.diagnose_tip_wifi_check));
        if (WiFiUtils.getInstance().isWifiReady()) {
            DrHelper.addConnectLog(getString(StringRes.diagnose_tip_wifi_check_yes));
            prepare();
        } else {
            DrHelper.addConnectLog(getString(StringRes.diagnose_tip_wifi_check_no));
            connectSavedWifi();
        }
    }

    /**
     * 连接并诊断
     */
    public static void connect() {
        // The state is CONNECTING before the monitor starts, so a disConnect() caused by an early
        // Wi-Fi event moves it to DISCONNECTED.
        setState(DrHelper.State.CONNECTING);
        startWifiStateMonitor();
        checkWifi();
    }

    private static void connectSavedWifi() {
        DrHelper.addConnectLog(getString(StringRes.diagnose_tip_wifi_settings));
        DrHelper.isAdvanceConnect();
        Log.d(TAG, "connectSavedWifi");
        stopConnectWifiWatcher();
        networkId = loadNetworkId();
        // Negative ids mean no usable saved network.
        if (networkId >= 0) {
            DrHelper.addConnectLog(getString(StringRes.diagnose_tip_wifi_settings_ssid) + WiFiUtils.getInstance().getSsidByNetworkId(networkId));

            // Drops the current network and pauses the calling thread for 100 ms before the saved
            // network is enabled.
            WiFiUtils.getInstance().disconnect();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The watcher starts before enableNetwork, so a connect event that arrives at once
            // already sees isConnectingWifi() as true; if no matching event arrives within 20 s,
            // the watcher calls disConnect().
            startConnectWifiWatcher();
            if (WiFiUtils.getInstance().enableNetwork(networkId)) {
                DrHelper.addConnectLog(getString(StringRes.diagnose_tip_wifi_settings_yes));
            } else {
                DrHelper.addConnectLog(getString(StringRes.diagnose_tip_wifi_settings_no));
                disConnect();
            }
        } else {
            DrHelper.addConnectLog(getString(StringRes.diagnose_tip_wifi_no_save));
            DrHelper.addResultLog(getString(StringRes.diagnose_tip_wifi_result_no));
            disConnect();
        }
    }

    /**
     * Safe to reach from any path and more than once: each stop step checks for null, and the
     * state moves to DISCONNECTED only from CONNECTED or CONNECTING, so IDLE stays IDLE.
     */
    public static void disConnect() {
        DrHelper.addConnectLog(getString(StringRes.s_disconnect));
        WiFiUtils.getInstance().unlockWifiNetwork("disConnect");
        try {
            // Throwing and catching at once prints the caller's stack to the log without leaving
            // the method.
            throw new RuntimeException("disConnect trace");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The Wi-Fi listener is stopped before disableSavedWifi() drops the network, so that drop
        // does not come back here through onWifiConnectivityChanged().
        stopWifiStateMonitor();
        stopConnectWifiWatcher();
        stopDelayDisconnect();
        disableSavedWifi();

        if (isConnected() || isConnecting()) {
            setState(DrHelper.State.DISCONNECTED);
        }

        WiFiUtils.getInstance().unbindWifiNetwork("disConnect");
    }

    /**
     * Acts only on advance connects; otherwise the saved camera network stays enabled. A failed
     * disable is reported by a local broadcast, since this method returns nothing.
     */
    private static void disableSavedWifi() {
        if (!DrHelper.isAdvanceConnect()) {
            Log.d(TAG, "disableSavedWifi: Not Advacne connect, stop now");
            return;
        }
        int networkId = loadNetworkId();
        if (networkId >= 0) {
            WiFiUtils.getInstance().disconnect();
            if (!WiFiUtils.getInstance().disableNetwork(networkId)) {
                LocalBroadcastManager.getInstance(AppContext.get()).sendBroadcast(new Intent("com.quarero.carnet.ACTION_DR_DISABLE_SSID_FAILED"));
            }
        }
    }

    private static String getCurrentTime() {
        return sTIME_FORMAT.format(new Date(System.currentTimeMillis()));
    }

    private static String getDiagnoseDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return simpleDateFormat.format(new Date(System.currentTimeMillis())) + "\n";
    }

    /**
     * Reads deviceIP at call time, so a URL taken before prepare() points at the configured
     * default.
     */
    public static String getHttpPrefix() {
        return "http://" + deviceIP;
    }

    public static String getRTSPPrefix() {
        return "rtsp://" + deviceIP;
    }

    public static String getLiveStreamURL() {
        return rtspLive;
    }

    public static synchronized DrHelper.State getState() {
        return state;
    }

    private static String getString(int id) {
        return AppContext.get().getString(id);
    }

    private static String getString(int id, Object... formatArgs) {
        return AppContext.get().getString(id, formatArgs);
    }

    /**
     * Must run before connect(): the no-argument Handler binds to the current thread's Looper and
     * throws on a thread that has none.
     */
    public static void init() {
        handler = new Handler();
    }

    public static boolean isConnected() {
        return state == DrHelper.State.CONNECTED;
    }

    public static boolean isConnecting() {
        return state == DrHelper.State.CONNECTING;
    }

    private static synchronized boolean isConnectingWifi() {
        return connectWifiWatcher != null;
    }

    public static boolean isDisconnected() {
        return state == DrHelper.State.DISCONNECTED;
    }

    public static boolean isDisconnecting() {
        return state == DrHelper.State.DISCONNECTING;
    }

    public static boolean isIdle() {
        return state == DrHelper.State.IDLE;
    }

    /**
     * False until checkAPI() has stored a camera menu; PlayerConfig uses this to choose the
     * seekable option.
     */
    public static boolean isNewChipset() {
        return settings != null && settings.cameraMenu != null && settings.cameraMenu.isNewChipset;
    }

    public static boolean isRecording() {
        return recordStatus;
    }

    public static void setRecording(boolean status) {
        recordStatus = status;
    }

    /**
     * Returns the stored id (default -1) only if it is still a configured network. A stale id is
     * overwritten: a stored 7 that the system no longer lists returns -1 and stores -1.
     */
    public static int loadNetworkId() {
        int networkId = AppContext.get().getSharedPreferences("SP_NETWORK", Context.MODE_PRIVATE).getInt("SP_NETWORK_ID", -1);
        if (WiFiUtils.getInstance().hasConfiguredNetwork(networkId)) {
            return networkId;
        }
        saveNetworkId(-1);
        return -1;
    }

    private static void onCheckAPIFailed() {
        DrHelper.addConnectLog(getString(StringRes.diagnose_tip_check_fail));
        Log.d(TAG, "onCheckAPIFailed");
        disConnect();
    }

    /**
     * The network id is saved before CONNECTED is set, so onWifiConnectivityChanged() compares
     * later events with the camera network. The bridge flag lives in a preference file named from
     * APP_ID, such as net_bridge_mstar, and defaults to ENABLE_NET_BRIDGE.
     */
    private static void onCheckAPISucceeded() {
        DrHelper.addConnectLog(getString(StringRes.diagnose_tip_check_ok));
        Log.d(TAG, "onCheckAPISucceeded");
        saveCurrentWifi();
        setState(DrHelper.State.CONNECTED);
        boolean enableNetBridge = AppContext.get().getSharedPreferences("net_bridge_" + DVRConfig.APP_ID, Context.MODE_PRIVATE).getBoolean("enable_net_bridge", DVRConfig.ENABLE_NET_BRIDGE);
        if (enableNetBridge) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                }
            }, 1000);
        }
    }

    /**
     * With Wi-Fi up, a connected session disconnects if the network changed and otherwise cancels
     * any pending delayed disconnect; a session that is not connected goes on to prepare() only
     * when the network matches networkId and a saved-network attempt is pending. With Wi-Fi down,
     * the event is ignored while an attempt is pending; a connected session gets the 10 s grace
     * disconnect, and any other session disconnects at once.
     */
    private static void onWifiConnectivityChanged() {
        if (WiFiUtils.getInstance().isWifiReady()) {
            DrHelper.addConnectLog(getString(StringRes.diagnose_tip_wifi_connectivity_changed_yes));
            boolean isCurrentDevice = networkId == WiFiUtils.getInstance().getNetworkId();
            if (isConnected()) {
                if (!isCurrentDevice) {
                    Log.d(TAG, "This is from WiFi reconnect, but the SSID is changed, so disconnect NOW!");
                    disConnect();
                } else {
                    Log.d(TAG, "Wifi is connect NOW, try remove delay disable action");
                    stopDelayDisconnect();
                }
                return;
            }
            Log.d(TAG, "onWifiConnectivityChanged>> Connected: true");
            boolean isConnectingWifi = isConnectingWifi();
            DrHelper.addConnectLog(getString(StringRes.diagnose_tip_wifi_connectivity_changed_yes_detail, isCurrentDevice, isConnectingWifi));
            // When checkWifi() took the direct path, no watcher exists, so a later connect event
            // does not run prepare() a second time.
            if (isCurrentDevice && isConnectingWifi) {
                DrHelper.addConnectLog(getString(StringRes.diagnose_tip_wifi_check_ip));
                Log.d(TAG, "onWifiConnectivityChanged>> Connected: true >> Check IP");
                stopConnectWifiWatcher();
                Log.d(TAG, "onWifiConnectivityChanged>> Connected: true >> Check IP: Succeed");
                prepare();
            }
        } else {
            DrHelper.addConnectLog(getString(StringRes.diagnose_tip_wifi_connectivity_changed_no));
            Log.d(TAG, "onWifiConnectivityChanged>> Connected: false");
            if (!isConnectingWifi()) {
                Log.d(TAG, "onWifiConnectivityChanged>> Connected: false >> disConnect");
                if (isConnected()) {
                    // If the same network returns within 10 s, the Wi-Fi-up branch cancels this
                    // delayed disconnect.
                    startDelayDisconnect(RECONNECT_WIFI_TIMEOUT);
                } else {
                    disConnect();
                }
            }
        }
    }

    private static void prepare() {
        DrHelper.addPrepareLog();
        String dnsIP = WiFiUtils.getInstance().getGatewayOrIpAddress();
        // A null gateway lookup falls back to the configured default address.
        deviceIP =  dnsIP == null ? DVRConfig.DEVICE_IP : dnsIP;
        // A camera answering on a port other than 80 (its stand-in) is named by this setting.
        if (System.getProperty("dr.camera.port") != null) {
            deviceIP += ":" + System.getProperty("dr.camera.port");
        }
        DrHelper.addConnectLog(getString(StringRes.diagnose_tip_wifi_check_ip_dhcp) + deviceIP);

        // When dr.camera.port is set, deviceIP carries a :port suffix and never equals either
        // constant, so this note is logged every time.
        if (!deviceIP.equals(DVRConfig.DEVICE_IP) && !deviceIP.equals(DVRConfig.DEVICE_IP2)) {
            DrHelper.addConnectLog(getString(StringRes.diagnose_tip_wifi_check_ip_static));
        }

        // checkAPI() runs only when the binding step calls back into this Runnable.
        WiFiUtils.getInstance().bindWifiIfNeeded(new Runnable() {
            @Override
            public void run() {
                checkAPI();
            }
        });
    }

    private static void saveCurrentWifi() {
        networkId = WiFiUtils.getInstance().getNetworkId();
        saveNetworkId(networkId);
    }

    /**
     * apply() writes to disk in the background, but the in-memory value that loadNetworkId() reads
     * changes at once.
     */
    private static void saveNetworkId(int networkId) {
        AppContext.get().getSharedPreferences("SP_NETWORK", Context.MODE_PRIVATE).edit().putInt("SP_NETWORK_ID", networkId).apply();
    }

    /**
     * Does nothing until settings exist; the SSID and password come from the camera's Net.WIFI_AP
     * query.
     */
    public static void saveSsidAndPwdToSync() {
        if (settings != null) {
            DrHelper.saveDVRWifiInfo(DRApplication.code(), settings.ssid, settings.password);
        }
    }

    /**
     * The string must match a State constant name exactly, or Enum.valueOf throws
     * IllegalArgumentException.
     */
    public static synchronized void setState(String state) {
        setState(DrHelper.State.valueOf(state));
    }

    /**
     * Cancels any earlier watcher first, so at most one timeout is pending.
     */
    private static synchronized void startConnectWifiWatcher() {
        stopConnectWifiWatcher();
        connectWifiWatcher = new Runnable() {
            @Override
            public void run() {
                DrHelper.addConnectLog(getString(StringRes.diagnose_tip_timeout));
                DrHelper.addResultLog(getString(StringRes.diagnose_tip_wifi_result_wifi_timeout));
                disConnect();
            }
        };
        handler.postDelayed(connectWifiWatcher, CONNECT_AP_TIMEOUT);
    }

    /**
     * Cancels any earlier pending disconnect, so a second Wi-Fi drop restarts the delay rather
     * than adding another one.
     */
    private static synchronized void startDelayDisconnect(long delay) {
        DeviceKit.stopDelayDisconnect();
        Log.d(TAG, "startDelayDisConnect");
        DeviceKit.pendingDisConnect = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "startDelayDisConnect timeout, Now disconnect");
                DeviceKit.disConnect();
            }
        };
        handler.postDelayed(DeviceKit.pendingDisConnect, delay);
    }

    /**
     * Creates a new monitor on each call; disConnect() stops it and clears the field. Connect and
     * disconnect events share one handler, and turning Wi-Fi off disconnects at once without the
     * grace delay.
     */
    private static void startWifiStateMonitor() {
        wifiStateMonitor = WiFiStateMonitor.create();
        wifiStateMonitor.addListener(new WiFiStateMonitor.WiFiStateListener() {
            @Override
            public void onWiFiConnected() {
                Log.d(TAG, "onWiFiConnected");
                onWifiConnectivityChanged();
            }

            @Override
            public void onWiFiDisconnected() {
                Log.d(TAG, "onWiFiDisconnected");
                onWifiConnectivityChanged();
            }

            @Override
            public void onWiFiEnable() {
                Log.d(TAG, "onWifiEnable");
            }

            @Override
            public void onWiFiDisable() {
                Log.d(TAG, "onWiFiDisable");
                DeviceKit.disConnect();

            }
        });
        wifiStateMonitor.start();
    }

    private static synchronized void stopConnectWifiWatcher() {
        if (connectWifiWatcher != null) {
            handler.removeCallbacks(connectWifiWatcher);
            connectWifiWatcher = null;
        }
    }

    private static synchronized void stopDelayDisconnect() {
        if (DeviceKit.pendingDisConnect != null) {
            Log.d(TAG, "stopDelayDisConnect");
            DeviceKit.handler.removeCallbacks(DeviceKit.pendingDisConnect);
            DeviceKit.pendingDisConnect = null;
        }
    }

    private static void stopWifiStateMonitor() {
        if (wifiStateMonitor != null) {
            wifiStateMonitor.stop();
            wifiStateMonitor = null;
        }
    }

    public static void switchDevice() {

    }

    /**
     * Posts every call through DrHelper, even when the state has not changed.
     */
    public static synchronized void setState(DrHelper.State state) {
        Log.d(TAG, "setState:" + state);
        DeviceKit.state = state;
        DrHelper.postStatus(state);
    }

    /**
     * Non-null while a checkAPI() thread runs; the thread clears it when it finishes.
     */
    private static Thread connectThread;
}
