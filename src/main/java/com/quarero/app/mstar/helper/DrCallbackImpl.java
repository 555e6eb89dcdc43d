/*
 * Adapts the shared DrHelper callback contract to this camera. Most members forward to DeviceKit,
 * DeviceApi or fixed config values, while recording, camera switching and file listing carry logic
 * of their own. Recording commands go through switchRecording, which reads the device's record
 * state on a worker thread and sends a switch only when needed; on success the result is mirrored
 * into DeviceKit's recording flag. File listing runs blocking DeviceApi calls on a new thread,
 * tags each MediaFile with a camera id, and reports through the listener's pre, succeed-or-fail
 * and done hooks in that order.
 */
package com.quarero.app.mstar.helper;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.quarero.app.common.devices.mstar.device.ApiCallback;
import com.quarero.app.common.devices.mstar.device.DeviceApi;
import com.quarero.app.common.devices.mstar.device.beans.DeviceResponse;
import com.quarero.app.common.devices.mstar.device.beans.FileListResponse;
import com.quarero.app.common.devices.mstar.device.beans.MediaFile;
import com.quarero.app.common.devices.mstar.device.beans.RecordResponse;
import com.quarero.app.common.helper.DrHelper;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.dao.LoadFilesActionListener;
import com.quarero.app.mstar.config.DVRConfig;
import com.quarero.app.mstar.config.PlayerConfig;
import com.quarero.app.mstar.device.DeviceKit;
import com.quarero.app.mstar.eyes.setting.activity.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

import player.PlayerOptions;

/**
 * Implements the plugin's callback interface for this device.
 */
public class DrCallbackImpl extends DrHelper.DrCallback {
    private static final String TAG = "DrCallbackImpl";
    @Override
    public String appID() {
        return DVRConfig.APP_ID;
    }

    @Override
    public void connect() {
        DeviceKit.connect();
    }

    @Override
    public int deleteFile(String path, int type) {
        // The response is read straight from the call. Success maps to 1 and anything else to -1.
        // type is not used.
        return DeviceApi.deleteFile(path, ApiCallback.sync709()).isOK() ? 1 : -1;
    }

    @Override
    public String deviceIP() {
        return DeviceKit.deviceIP;
    }

    @Override
    public void disConnect() {
        DeviceKit.disConnect();
    }

    @Override
    public boolean enableNetBridge() {
        return DVRConfig.ENABLE_NET_BRIDGE;
    }

    @Override
    public boolean enterMediaListCheck() {
        // Entering the media list is refused while DeviceKit reports recording, and
        // enterSettingsCheck applies the same rule.
        return !DeviceKit.isRecording();
    }

    @Override
    public boolean enterSettingsCheck() {
        return !DeviceKit.isRecording();
    }

    @Override
    public DrHelper.SettingsStatus fetchAllSettingStatus() {
        return DeviceKit.fetchAllSettingStatus;
    }

    @Override
    public String getLiveStreamURL() {
        return DeviceKit.getLiveStreamURL();
    }

    @Override
    public PlayerOptions getMediaCodecConfig(String url) {
        return PlayerConfig.getCustomConfig(url);
    }

    @Override
    public int getMediaListThread() {
        // New-chipset devices get two media-list threads and all others get one.
        return DeviceKit.isNewChipset() ? 2 : 1;
    }

    @Override
    public boolean is4G() {
        return DVRConfig.ENABLE_4G;
    }

    @Override
    public boolean isConnected() {
        return DeviceKit.isConnected();
    }

    @Override
    public boolean isConnecting() {
        return DeviceKit.isConnecting();
    }

    @Override
    public boolean isDisconnected() {
        return DeviceKit.isDisconnected();
    }

    @Override
    public boolean isDisconnecting() {
        return DeviceKit.isDisconnecting();
    }

    @Override
    public boolean isRecording() {
        return DeviceKit.isRecording();
    }

    @Override
    public int loadNetworkId() {
        return DeviceKit.loadNetworkId();
    }

    @Override
    public void loadRemoteFiles(final int mediaType, final int camera, final int fromIndex,
                                final int pageSize, final LoadFilesActionListener listener) {
        // _onPreAction fires on the caller's thread before the worker starts, so the listener
        // always sees it, even when the fetch later fails.
        listener._onPreAction();
        Log.d(TAG, "loadRemoteFiles, type:" + mediaType + ", camera:" + camera);
        new Thread() {
            @Override
            public void run() {
                List<MediaItem> items = new ArrayList<>();
                String dir;
                int camId;

                // Camera 0 reads the front directory "dir" and tags files with id 8. Any other
                // value, not just 1, reads "reardir" and uses id 2.
                if (camera == 0) {
                    dir = "dir";
                    camId = 8;
                } else {
                    dir = "reardir";
                    camId = 2;
                }

                // The sync callback makes getFileList block and return the response, which is why
                // the fetch runs on its own thread.
                FileListResponse response = DeviceApi.getFileList(dir, mediaType, fromIndex, pageSize,
                        ApiCallback.sync(FileListResponse.class));

                if (response.isOK()) {
                    for (MediaFile file : response.list) {
                        file.camId = camId;
                        items.add(file.toMediaItem());
                    }

                    // Cancellation is checked only after a successful fetch, so a failed fetch
                    // reports "Can't Get File List" even when the load was canceled.
                    if (DrHelper.get().isCanceled()) {
                        listener._onActionFailed("Get File List Canceled");
                    } else {
                        listener._onActionSucceed(items);
                    }
                } else {
                    listener._onActionFailed("Can't Get File List");
                }
                // _onActionDone runs last on every path, after either the succeed hook or the
                // failed hook.
                listener._onActionDone();
            }
        }.start();
    }

    @Override
    public int mediaPageSize() {
        // Page size is 0 on a new chipset and 16 otherwise.
        return DeviceKit.isNewChipset() ? 0 : 16;

    }

    @Override
    public boolean playerSeekable(String url) {
        return url == null || !url.toLowerCase().startsWith("http") || !DeviceKit.isNewChipset();
    }

    @Override
    public void release() {
        PluginHelper.release();
    }

    @Override
    public void saveSsidAndPwdToSync() {
        DeviceKit.saveSsidAndPwdToSync();
    }

    @Override
    public void startRecord(final DrHelper.CommandCallback callback) {
        // The recording flag is set only after the device confirms the change, so a failed start
        // leaves DeviceKit unchanged.
        switchRecording(true, new ApiCallback<DeviceResponse>() {
            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(message);
            }

            @Override
            public void onSuccess(DeviceResponse response) {
                DeviceKit.setRecording(true);
                callback.onSuccess();
            }
        });
    }

    @Override
    public void startRecordAsync() {
        // Failures here are dropped, and only a success updates the recording flag.
        switchRecording(true, new ApiCallback<DeviceResponse>() {
            @Override
            public void onSuccess(DeviceResponse response) {
                DeviceKit.setRecording(true);
            }

            @Override
            public void onFailure(int code, String message) {
            }
        });
    }

    @Override
    public void startSetting(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    @Override
    public void stopRecord(final DrHelper.CommandCallback callback) {
        // Works like startRecord with the target set to false, and clears the recording flag on
        // success.
        switchRecording(false, new ApiCallback<DeviceResponse>() {
            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(message);
            }

            @Override
            public void onSuccess(DeviceResponse response) {
                DeviceKit.setRecording(false);
                callback.onSuccess();
            }
        });
    }

    @Override
    public void switchCamera(final DrHelper.CommandCallback callback) {
        // Only a current id of "rear" (in any case) switches to "front"; null or any other value
        // switches to "rear".
        String temp = "rear";
        if (DeviceKit.camId != null && DeviceKit.camId.equalsIgnoreCase("rear")) {
            temp = "front";
        }
        final String finalId = temp;
        DeviceApi.setCamID(finalId, new ApiCallback<DeviceResponse>() {
            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(message);
            }

            @Override
            public void onSuccess(DeviceResponse deviceResponse) {
                // callback.onSuccess runs before DeviceKit.camId is updated, so code inside the
                // callback still reads the previous camera id.
                callback.onSuccess();
                DeviceKit.camId = finalId;
            }
        });
    }

    /**
     * switchRecord is given no target state, so the current status is read first to decide whether
     * to call it at all. For example, with start=true and a device that is already recording,
     * onSuccess gets the status response and nothing else is sent. In that case the callback runs
     * on this worker thread.
     */
    public void switchRecording(final boolean start, final ApiCallback<DeviceResponse> callback) {
        new Thread() {
            @Override
            public void run() {
                RecordResponse response = DeviceApi.getRecordStatus(ApiCallback.sync(RecordResponse.class));
                if (response.isOK()) {
                    // Equivalent to response.recording == start.
                    if ((response.recording && start) || (!response.recording && !start)) {
                        // current status matches the target status
                        callback.onSuccess(response);
                    } else {
                        // The reply from switchRecord, whether success or failure, goes straight
                        // to the caller's callback.
                        DeviceApi.switchRecord(callback);
                    }
                } else {
                    // The failure code is the status field of the status response, not a code
                    // produced here.
                    callback.onFailure(response.status, "Get Record Status failed");
                }
            }
        }.start();
    }

    @Override
    public void takePhoto(final DrHelper.CommandCallback callback) {
        // A photo is only requested while the live preview is playing; otherwise the callback
        // fails with "Start preview first" and no request is sent.
        if (DrHelper.get().isPlaying()) {
            DeviceApi.takePicture(new ApiCallback<DeviceResponse>() {
                @Override
                public void onFailure(int code, String message) {
                    callback.onFailure(message);
                }

                @Override
                public void onSuccess(DeviceResponse response) {
                    callback.onSuccess();
                }
            });
        } else {
            callback.onFailure("Start preview first");
        }
    }

    @Override
    public boolean autoPreview() {
        return false;
    }

    @Override
    public boolean isMultiCam() {
        return true;
    }

    @Override
    public boolean isRecording(int value) {
        // Any nonzero value counts as recording, and as a side effect the result also updates
        // DeviceKit's shared recording flag.
        DeviceKit.setRecording(value != 0);
        return value != 0;
    }

    @Override
    public boolean liveViewNeedRecording() {
        return true;
    }

    @Override
    public boolean reloadPlayerAfterSwitchCamera() {
        return true;
    }

    @Override
    public boolean reloadPlayerWhileSwitchRecord() {
        return false;
    }

    @Override
    public boolean showEventRecordButton() {
        return false;
    }

    @Override
    public void loadRemoteFiles(final int type, final LoadFilesActionListener listener) {
        // This overload loads files from all three directories without paging.
        listener._onPreAction();
        Log.d(TAG, "loadRemoteFiles, type:" + type);
        new Thread() {
            @Override
            public void run() {
                List<MediaItem> items = new ArrayList<>();

                // The three directories are fetched one after another, each from index 0 with a
                // cap of 999 entries, and a failure in one does not stop the others.
                FileListResponse response1 = DeviceApi.getFileList("dir", type,
                        0, 999,
                        ApiCallback.sync(FileListResponse.class));

                FileListResponse response2 = DeviceApi.getFileList("reardir", type,
                        0, 999,
                        ApiCallback.sync(FileListResponse.class));

                FileListResponse response3 = DeviceApi.getFileList("trddir", type,
                        0, 999,
                        ApiCallback.sync(FileListResponse.class));

                // The load succeeds if any directory answered. Items are appended in the order
                // "dir", "reardir", "trddir" with camera ids 8, 6 and 5, whereas the paged
                // overload tags "reardir" with 2.
                if (response1.isOK() || response2.isOK() || response3.isOK()) {
                    if (response1.isOK()) {
                        for (MediaFile file : response1.list) {
                            file.camId = 8;
                            items.add(file.toMediaItem());
                        }
                    }
                    if (response2.isOK()) {
                        for (MediaFile file : response2.list) {
                            file.camId = 6;
                            items.add(file.toMediaItem());
                        }
                    }
                    if (response3.isOK()) {
                        for (MediaFile file : response3.list) {
                            file.camId = 5;
                            items.add(file.toMediaItem());
                        }
                    }
                    if (DrHelper.get().isCanceled()) {
                        listener._onActionFailed("Get File List Canceled");
                    } else {
                        listener._onActionSucceed(items);
                    }
                } else {
                    // Unlike the paged overload, cancellation is also checked on the failure path,
                    // so a canceled load always reports "Get File List Canceled".
                    if (DrHelper.get().isCanceled()) {
                        listener._onActionFailed("Get File List Canceled");
                    } else {
                        listener._onActionFailed("Can't Get File List");
                    }
                }
                listener._onActionDone();
            }
        }.start();
    }
}
