/*
 * Static hub for one dashcam connection: it builds two text logs, holds one device-specific
 * DrCallback that screens reach through get(), tracks which device is connected, and stores Wi-Fi
 * and network preferences. postStatus records the device code for CONNECTED and clears it for
 * DISCONNECTED, then broadcasts the state locally as a STATE_CHANGED intent that receivers decode
 * with parseState. init installs the callback and release drops it. While none is installed, get()
 * returns a fresh DrCallback whose defaults report not connected, succeed on mode and navigation
 * commands, and fail on photo and recording commands. The log buffers and the callback are
 * process-wide, so newConnectLog wipes all earlier output.
 */
package com.quarero.app.common.helper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.ToastUtils;
import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.medialist.dao.LoadFilesActionListener;
import com.quarero.app.common.medialist.map.Poi;
import com.quarero.app.common.medialist.map.PoiParserMOVx1;
import com.quarero.app.common.medialist.map.PoiParserMP4x1;
import com.quarero.app.common.medialist.map.PoiParserMP4x2;
import com.quarero.app.common.medialist.map.PoiParserTSx1;
import com.quarero.app.mstar.config.DVRConfig;

import res.StringRes;

import java.util.List;

import player.PlayerOptions;

import app.media.AppContext;
import app.media.DateTimeUtils;
import app.media.SpUtils;
import app.media.WiFiUtils;

public class DrHelper
{
    /**
     * Log tag used by DrCallback.startDr4G.
     */
    private static final String TAG = "DrHelper";

    /**
     * Action of the local broadcast built by wrapState; the state name travels in the "state"
     * extra.
     */
    public static final String STATE_CHANGED = "DrHelper.STATE_CHANGED";
    /**
     * Sent by SettingsBaseActivity.showSwitchDeviceDialog just before that screen closes.
     */
    public static final String ACTION_SWITCH_DEVICE = "DrHelper.ACTION_SWITCH_DEVICE";
    public static final String ACTION_DISCONNECT = "DrHelper.ACTION_DISCONNECT";
    public static final String ACTION_DR_EXITING = "DrHelper.ACTION_DR_EXITING";
    public static final String ACTION_DR_NOTIFY = "DrHelper.ACTION_DR_NOTIFY";

    /**
     * These values match the literal file and key names that hasSavedNetwork reads.
     */
    public static final String SP_NETWORK = "SP_NETWORK";
    public static final String SP_NETWORK_ID = "SP_NETWORK_ID";

    /**
     * Code of the connected device, written through setConnectedDVR; null means no device, which
     * is what isDVRConnected tests.
     */
    private static String connectedDVR;
    /**
     * Timestamped connection log built by newConnectLog and addConnectLog; it is public, so
     * callers can also read or change it directly.
     */
    public static StringBuffer logs = new StringBuffer();
    /**
     * Result lines, each prefixed with ">>"; cleared together with logs by cleanConnectLog.
     */
    public static StringBuffer resultLogs = new StringBuffer();
    private static final String newLine = "\n";

    /**
     * Writes the header of a connection attempt: a label line, then the app id, the gateway
     * address, the BSSID and both configured DVR IPs joined by '/', each as its own timestamped
     * line through addConnectLog.
     */
    public static void addPrepareLog() {
        addConnectLog(getString(StringRes.DR_LOG_ELEMENT));
        addConnectLog(getString(StringRes.DR_LOG_APP_ID) + WiFiUtils.getInstance().getAppId());
        addConnectLog(getString(StringRes.DR_LOG_DEVICE_ID) + WiFiUtils.getInstance().getGatewayAddress());
        addConnectLog(getString(StringRes.DR_LOG_BSS_ID) + WiFiUtils.getInstance().getBssid());
        addConnectLog(getString(StringRes.DR_LOG_DVR_IP) + DVRConfig.DEVICE_IP + "/" + DVRConfig.DEVICE_IP2);
    }

    /**
     * Each line gets the DateTimeUtils.getCurrentTime() prefix and a trailing newline. The text itself
     * is appended unchanged.
     */
    public static void addConnectLog(String line) {
        logs.append(DateTimeUtils.getCurrentTime());
        logs.append(line);
        logs.append(newLine);
    }

    /**
     * Unlike addConnectLog, no timestamp is added, only the ">>" marker and a newline.
     */
    public static void addResultLog(String line) {
        resultLogs.append(">>");
        resultLogs.append(line);
        resultLogs.append(newLine);
    }

    /**
     * setLength(0) empties both buffers but keeps their allocated capacity.
     */
    public static synchronized void cleanConnectLog() {
        logs.setLength(0);
        resultLogs.setLength(0);
    }

    /**
     * Both buffers are wiped first. The date, the formatted version line, the device name and a
     * blank line follow without timestamps; the date has no newline, so it shares a line with the
     * version text. One timestamped line with the current SSID, or an empty one, comes last.
     */
    public static void newConnectLog() {
        cleanConnectLog();
        logs.append(DateTimeUtils.getCurrentDate());
        logs.append(
            getString(StringRes.DR_LOG_APP_VERSION, 25082115, "1.1.25082115") + newLine);
        logs.append(DateTimeUtils.getDeviceName() + newLine);
        logs.append(newLine);
        addConnectLog(getString(StringRes.DR_LOG_ORG) + WiFiUtils.getInstance().getSsidOrEmpty());
    }

    public static String getConnectLog() {
        return logs.toString();
    }

    public static String getResultLog() {
        return resultLogs.toString();
    }

    /**
     * Device-specific implementation installed by init; null while no device is attached.
     */
    private static DrCallback drCallback;

    public static synchronized boolean isDrAttached() {
        return drCallback != null;
    }

    public static synchronized void init(DrCallback callback) {
        drCallback = callback;
    }

    /**
     * Never returns null. Without an installed callback, each call builds a new anonymous
     * DrCallback, so state set on it (playing, canceled, enableDebug) is gone by the next call.
     */
    public static synchronized DrCallback get() {
        return drCallback == null ? new DrCallback(){} : drCallback;
    }

    /**
     * Only detaches the reference; DrCallback.release() is not called here.
     */
    public static synchronized void release() {
        drCallback = null;
    }

    /**
     * Always broadcasts when the stored value changes.
     */
    public static synchronized void saveDVRWifiInfo(String appId, String ssid, String password) {
        saveDVRWifiInfo(appId, ssid, password, true);
    }

    /**
     * Null ssid or password is stored as "". The stored format is "ssid:password:millis". When the
     * value under appId splits into exactly three parts with the same ssid and
     * password, nothing is written and no broadcast goes out. A ':' inside ssid or password gives
     * more than three parts, so the values are always rewritten.
     */
    public static synchronized void saveDVRWifiInfo(String appId, String ssid, String password, boolean notify) {
        if (ssid == null) {
            ssid = "";
        }
        if (password == null) {
            password = "";
        }
        // Values live in the private "dr_wifi" file, keyed by appId.
        SharedPreferences preferences = AppContext.get().getSharedPreferences("dr_wifi", Context.MODE_PRIVATE);
        String drWifiInfo = preferences.getString(appId, null);
        if (!TextUtils.isEmpty(drWifiInfo)) {
            // Example: a stored "Cam:12345678:<millis>" splits into three parts, so saving "Cam"
            // and "12345678" again returns before writing.
            String[] split = drWifiInfo.split(":");
            if (split.length == 3) {
                if (split[0].equals(ssid) && split[1].equals(password)) {
                    return;
                }
            }
        }

        drWifiInfo = ssid + ":" + password + ":" + System.currentTimeMillis();
        // apply() persists in the background, but the in-memory preferences update at once, so a
        // later read sees the new value.
        preferences.edit().putString(appId, drWifiInfo).apply();

        if (notify) {
            // Receivers must match this fixed action string; it is not one of the DrHelper
            // constants.
            LocalBroadcastManager.getInstance(AppContext.get()).sendBroadcast(new Intent("com.quarero.carnet.ACTION_DR_WIFI_CHANGED"));
        }
    }

    private static String getString(int resId) {
        return AppContext.get().getString(resId);
    }

    /**
     * Context.getString formats formatArgs into the resource string.
     */
    private static String getString(int resId, Object ...formatArgs) {
        return AppContext.get().getString(resId, formatArgs);
    }

    /**
     * 将设备连接状态发送到本地广播
     */
    public static void postStatus(DrHelper.State state) {
        // Only CONNECTED and DISCONNECTED change connectedDVR. CONNECTED takes the code from
        // DRApplication.code(); every other state is broadcast without touching it.
        switch (state) {
            case CONNECTED:
                setConnectedDVR(DRApplication.code());
                break;
            case DISCONNECTED:
                setConnectedDVR(null);
                break;
            default:
                break;
        }
        // Sent through LocalBroadcastManager, so only receivers inside this app process get it.
        LocalBroadcastManager.getInstance(AppContext.get()).sendBroadcast(wrapState(state));
    }

    public static Intent wrapState(DrHelper.State state) {
        Intent intent = new Intent(DrHelper.STATE_CHANGED);
        // The enum name, not the ordinal, is stored, so parseState can map it back with valueOf.
        intent.putExtra("state", state.name());
        return intent;
    }

    /**
     * 将广播解析成连接状态
     */
    public static State parseState(Intent intent) {
        // valueOf throws for a null extra or an unknown name; both cases fall through to return
        // null, so callers must handle null.
        try {
            return State.valueOf(intent.getStringExtra("state"));
        } catch (Exception e) {
        }
        return null;
    }

    public static synchronized String getConnectedDVR() {
        return connectedDVR;
    }

    public static synchronized void setConnectedDVR(String connectedDVR) {
        DrHelper.connectedDVR = connectedDVR;
        // Also saved under "dvr_connected", but isDVRConnected checks only the in-memory field.
        SpUtils.get().putString("dvr_connected", connectedDVR);
    }

    public static synchronized boolean isDVRConnected() {
        return connectedDVR != null;
    }


    /**
     * -1 is the default when no id was saved. Whether that counts as a saved network is decided by
     * WiFiUtils.hasConfiguredNetwork.
     */
    public static boolean hasSavedNetwork() {
        SharedPreferences sp = AppContext.get().getSharedPreferences("SP_NETWORK", Context.MODE_PRIVATE);
        int networkId = sp.getInt("SP_NETWORK_ID", -1);
        return WiFiUtils.getInstance().hasConfiguredNetwork(networkId);
    }


    /**
     * Read from the "connect_wifi_advacne" file under "advance", and false when never set;
     * setAdvanceConnect writes the same file and key.
     */
    public static boolean isAdvanceConnect() {
        SharedPreferences sp = AppContext.get().getSharedPreferences("connect_wifi_advacne", Context.MODE_PRIVATE);
        return sp.getBoolean("advance", false);
    }

    public static void setAdvanceConnect(boolean advance) {
        SharedPreferences sp = AppContext.get().getSharedPreferences("connect_wifi_advacne", Context.MODE_PRIVATE);
        sp.edit().putBoolean("advance", advance).apply();
    }

    /**
     * 不同设备连接需要单独处理的回调
     * 这样的话，将接口代码和对应的页面指令写在一起，而且可以避免触发null异常。
     * <p>
     * 设置项列表，通过重写 {@link #fetchAllSettingStatus()} 获取摄像头返回的对应状态。
     */
    public abstract static class DrCallback
    {
        /**
         * Plain flags that callers set and read; the base class never checks them itself.
         */
        private boolean playing = false;
        private boolean canceled = false;

        public boolean isPlaying() {
            return playing;
        }

        public void setPlaying(boolean playing) {
            this.playing = playing;
        }

        public boolean isCanceled() {
            return canceled;
        }

        public void setLoadCancel(boolean value) {
            this.canceled = value;
        }

        public void connect() {
        }



        public void disConnect() {
        }

        public boolean noPlayActivity() {
            return false;
        }

        public void doExitPlay() {

        }

        public void release() {

        }

        public boolean isConnected() {
            return false;
        }


        public boolean isConnecting() {
            return false;
        }


        public boolean isDisconnected() {
            return false;
        }


        public boolean isDisconnecting() {
            return false;
        }


        public void saveSsidAndPwdToSync(){

        }


        public String deviceIP() {
            return "";
        }


        public int getMediaListThread() {
            return 3;
        }


        /**
         * 4G 展示按钮
         */
        public boolean is4G() {
            return false;
        }


        public boolean handleCustomNotify(int cmd) {
            return false;
        }


        /**
         * 是否有声
         */
        public Boolean isAudioOn() {
            // Returns a boxed Boolean so that null can be returned, as this default does; callers
            // must null-check before unboxing.
            return null;
        }


        /**
         * 是否网桥
         */
        public boolean enableNetBridge() {
            return false;
        }


        /**
         * 解析视频标签
         */
        public List<Poi> parseVideoFile(String file) {
            // Parser choice: a name ending in "ts" in any case goes to the TS parser. On Novatek
            // chips the first MP4 parser is tried, and the MOV parser runs only when it returns
            // null. Every other file uses the second MP4 parser. E.g. "A.TS" goes to the TS
            // parser; "a.mov" on an NT9X chip tries MP4x1, then MOVx1.
            if (TextUtils.isEmpty(file)) {
                return null;
            }

            if (file.toLowerCase().endsWith("ts")) {
                return PoiParserTSx1.parseFile(file);
            }

            if (isNovatek()) {
                List<Poi> list = PoiParserMP4x1.parseFile(file);
                if (list == null) {
                    return PoiParserMOVx1.parseFile(file);
                }

                return list;
            }

            return PoiParserMP4x2.parseMP4File(file);
        }


        /**
         * 获取直播码流
         */
        public String getLiveStreamURL() {
            return "";
        }


        /**
         * 获取直播配置
         */
        public PlayerOptions getLiveConfig() {
            return PlayerOptions.liveConfig();
        }


        /**
         * 解码类型
         */
        public PlayerOptions getMediaCodecConfig(String file) {
            return PlayerOptions.mediaCodecConfig();
        }


        public boolean forceMediaCodec() {
            return true;
        }


        /**
         * Delete media list cell
         */
        public int deleteFile(String url, int type) {
            return 0;
        }


        /*****
         * 菜单功能
         ****/
        public void prepareAutoDownload(CommandCallback callback) {
            // Mode and navigation defaults succeed at once without contacting a device, so callers
            // continue their flow.
            callback.onSuccess();
        }


        public void switchModeMovie(CommandCallback callback) {
            callback.onSuccess();
        }


        public void switchModePhoto(CommandCallback callback) {
            callback.onSuccess();
        }


        public void switchModePlayback(CommandCallback callback) {
            callback.onSuccess();
        }


        public void takePhoto(CommandCallback callback) {
            // Photo and recording defaults report failure with a null message, so onFailure
            // handlers must accept null.
            callback.onFailure(null);
        }


        public void startRecordAsync() {
        }


        public void startRecord(CommandCallback callback) {
            callback.onFailure(null);
        }


        public void stopRecord(CommandCallback callback) {
            callback.onFailure(null);
        }


        public boolean isRecording() {
            return false;
        }


        public void soundIndicator(String action) {

        }


        /**
         * 设置项列表
         */
        public SettingsStatus fetchAllSettingStatus() {
            // Without an override, settings are never reported as SETTINGS_STATUS_DONE.
            return SettingsStatus.SETTINGS_STATUS_ERROR;
        }


        public void doEnterPlay(CommandCallback callback) {
            callback.onSuccess();
        }


        public void doOpenDrMediaList(CommandCallback callback) {
            callback.onSuccess();
        }


        public void doOpenDrSettings(CommandCallback callback) {
            callback.onSuccess();
        }


        public void startEventRecord(CommandCallback callback) {
            callback.onFailure(null);
        }


        /**
         * 切随录 确认切后自动拉流
         */
        public boolean reloadPlayerAfterSwitchCamera() {
            return false;
        }


        public boolean reloadPlayerWhileSwitchRecord() {
            return true;
        }


        public boolean autoPreview() {
            return false;
        }


        /**
         * 按钮可用
         */
        public boolean showEventRecordButton() {
            return false;
        }


        /**
         * 检测是否录像中
         */
        public boolean isRecording(int camera) {
            return false;
        }


        /**
         * 菜单多选功能
         */
        public boolean enableMultiSelect() {
            return true;
        }


        public String getMenuItemText(String name) {
            return name;
        }


        public Boolean isEvent() {
            return null;
        }


        public void hackDVR() {
            // Each call flips the flag, so two calls restore it; on a callback from get() with
            // nothing installed, the flip is lost.
            enableDebug = !enableDebug;
            ToastUtils.showShort(enableDebug ? "Debug enable" : "Debug disable");
        }


        /**
         * Public mutable field read and written directly; hackDVR toggles it.
         */
        public boolean enableDebug = false;


        public String appID() {
            return "";
        }


        public boolean isMultiCam() {
            return true;
        }


        public String getElementKey(int type) {
            return null;
        }


        /**
         * 跳转设备列表
         */
        public void startDeviceList(Activity activity) {

        }
        public void startDr4G(Activity activity) {
            Log.d(TAG, "startDr4G...");
        }


        /**
         * 跳转设置页
         */
        public void startSetting(Activity activity) {
        }


        public boolean liveViewNeedRecording() {
            return false;
        }


        public boolean pauseToPlayActivity() {
            return false;
        }


        public int loadNetworkId() {
            // -1 is the same "no id" fallback that hasSavedNetwork uses.
            return -1;
        }


        /**
         * 绑定设备
         */
        public void checkBind(Activity activity, CommandCallback callback) {

        }


        public int mediaPageSize() {
            return 0;
        }



        public boolean enterMediaListCheck() {
            return false;
        }


        public void startLocalMediaList(Context activity) {
            // The three launchers differ only in their extras: GOTO_PAGE picks the video or photo
            // page, and LOCAL_MODE picks local files or device files for MediaListActivity.
            Intent intent = new Intent(activity, MediaListActivity.class);
            intent.putExtra(GOTO_PAGE, GOTO_VIDEO);
            intent.putExtra(LOCAL_MODE, true);
            activity.startActivity(intent);
        }


        public void startMediaListPhoto(Context activity) {
            Intent intent = new Intent(activity, MediaListActivity.class);
            intent.putExtra(LOCAL_MODE, false);
            intent.putExtra(GOTO_PAGE, GOTO_PHOTO);
            activity.startActivity(intent);
        }


        public void startMediaListVideo(Context activity) {
            Intent intent = new Intent(activity, MediaListActivity.class);
            intent.putExtra(GOTO_PAGE, GOTO_VIDEO);
            intent.putExtra(LOCAL_MODE, false);
            activity.startActivity(intent);
        }


        /**
         * 获取档案
         */
        public void loadRemoteFiles(int type, LoadFilesActionListener listener) {
        }


        /**
         * The default ignores camera, fromIndex and pageSize and falls back to the two-argument load,
         * which does nothing unless overridden.
         */
        public void loadRemoteFiles(int type, int camera, int fromIndex, int pageSize, LoadFilesActionListener listener) {
            loadRemoteFiles(type, listener);
        }


        public boolean playerSeekable(String fileName) {
            return true;
        }


        public boolean enterSettingsCheck() {
            return false;
        }


        public boolean switchStorage() {
            return false;
        }


        public void switchStorage(int type, CommandCallback callback) {
            // Fails with the message "Not support"; the no-argument switchStorage returns false by
            // default.
            callback.onFailure("Not support");
        }


        public boolean isNovatek() {
            // Only the chip strings "NT9X" and "NTFF" give true; a null or empty string, or any
            // other value, gives false.
            String chip = DRApplication.icChip();
            if (!TextUtils.isEmpty(chip)) {
                switch (chip) {
                    case "NT9X":
                    case "NTFF":
                        return true;
                }
            }
            return false;
        }


        public void loadEventVideos(LoadFilesActionListener listener) {
            // Unlike the two-argument loadRemoteFiles, this default fails at once through the
            // listener.
            listener.onActionFailed("Not support!");
        }


        public void switchCamera(CommandCallback callback) {
            callback.onFailure(null);
        }

        public void startHeartBeat(){}
        public void stopHeartBeat(){}

    }

    /**
     * Every hook defaults to a no-op, so an implementation overrides only the ones it needs.
     */
    public abstract static class CommandCallback
    {
        public void onSuccess() {

        }

        public void onFailure(String result) {

        }

        public void before() {

        }

        public void after() {

        }
    }

    /**
     * Intent extra keys and page values used by the media-list launchers: GOTO_VIDEO is 0 and
     * GOTO_PHOTO is 1.
     */
    public static final String GOTO_PAGE = "goto_page";
    public static final String LOCAL_MODE = "local_mode";
    public static final int GOTO_VIDEO = 0;
    public static final int GOTO_PHOTO = 1;

    /**
     * Result type of fetchAllSettingStatus, whose base default is SETTINGS_STATUS_ERROR.
     */
    public static enum SettingsStatus
    {
        SETTINGS_STATUS_ING,
        SETTINGS_STATUS_ERROR,
        SETTINGS_STATUS_DONE,
    }

    /**
     * States broadcast by postStatus. The constant name is what is sent, so renaming one breaks
     * parseState for receivers.
     */
    public static enum State
    {
        /**
         * 初始状态
         */
        IDLE,


        /**
         * 正在连接设备......
         */
        CONNECTING,


        /**
         * 连接到设备
         */
        CONNECTED,


        /**
         * 连接设备失败
         */
        CONNECT_FAILED,


        /**
         * 正在断开设备.....
         */
        DISCONNECTING,


        /**
         * 设备已断开
         */
        DISCONNECTED,


        /**
         * 设备被拒绝
         */
        REJECTED_BY_TIMA;
    }
}
