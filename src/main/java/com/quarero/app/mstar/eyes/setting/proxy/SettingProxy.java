/*
 * Turns each setting change into a device command. Nearly every setter passes its value to
 * DeviceApi.setCommon under a fixed device-side command name, while Wi-Fi credentials,
 * reconnection and formatting use their own DeviceApi calls. Results come back only through the
 * supplied callback, which is typed to whatever DeviceResponse subclass the caller expects. The
 * class holds no state of its own.
 */
package com.quarero.app.mstar.eyes.setting.proxy;

import com.quarero.app.common.devices.mstar.device.ApiCallback;
import com.quarero.app.common.devices.mstar.device.DeviceApi;
import com.quarero.app.common.devices.mstar.device.beans.DeviceResponse;

public class SettingProxy {
    private static final String TAG = "SettingProxy.java";

    public <T extends DeviceResponse> void reconnectWifi(ApiCallback<T> callback) {
        DeviceApi.reconnectWifi(callback);
    }

    public <T extends DeviceResponse> void setExposure(String value,
                                                       ApiCallback<T> callback) {
        // The first argument to setCommon is the device's own command key and is separate from the
        // names in Keys. For example, exposure is sent as "Exposure" and photo resolution as
        // "Imageres", so changing this string changes which device setting is addressed.
        DeviceApi.setCommon("Exposure", value, callback);

    }

    public <T extends DeviceResponse> void setFactoryReset(String value,
                                                           ApiCallback<T> callback) {
        // Fails at once with code -1 and "Not Supported" without contacting the device, so a
        // factory reset always ends in onFailure.
        callback.onFailure(-1, "Not Supported");
    }

    public <T extends DeviceResponse> void setFlickerFrequency(String value,
                                                               ApiCallback<T> callback) {
        DeviceApi.setCommon("Flicker", value, callback);
    }

    public <T extends DeviceResponse> void setFormat(String value,
                                                     ApiCallback<T> callback) {
        // value is not forwarded, because the format request takes only the callback.
        DeviceApi.setFormat(callback);
    }

    public <T extends DeviceResponse> void setGSensor(String value,
                                                      ApiCallback<T> callback) {
        DeviceApi.setCommon("GSensor", value, callback);
    }

    public <T extends DeviceResponse> void setLoopingVideo(String value,
                                                           ApiCallback<T> callback) {
        DeviceApi.setCommon("LoopingVideo", value, callback);
    }

    public <T extends DeviceResponse> void setMotionDetect(String value,
                                                           ApiCallback<T> callback) {
        // Motion detection goes out under the short device key "MTD".
        DeviceApi.setCommon("MTD", value, callback);
    }

    public <T extends DeviceResponse> void setPhotoRes(String value,
                                                       ApiCallback<T> callback) {
        DeviceApi.setCommon("Imageres", value, callback);
    }

    public <T extends DeviceResponse> void setPowerSaving(String value,
                                                          ApiCallback<T> callback) {
        DeviceApi.setCommon("PowerSaving", value, callback);
    }

    public <T extends DeviceResponse> void setSoundIndicator(String value,
                                                             ApiCallback<T> callback) {
        // The sound indicator maps to the device's "MovieAudio" command.
        DeviceApi.setCommon("MovieAudio", value, callback);
    }

    public <T extends DeviceResponse> void setTVSystem(String value,
                                                       ApiCallback<T> callback) {
        DeviceApi.setCommon("TVSystem", value, callback);
    }

    public <T extends DeviceResponse> void setUpsidedown(String value,
                                                         ApiCallback<T> callback) {
        DeviceApi.setCommon("UpsideDown", value, callback);
    }

    public <T extends DeviceResponse> void setVideoRes(String value,
                                                       ApiCallback<T> callback) {
        DeviceApi.setCommon("Videores", value, callback);
    }

    public <T extends DeviceResponse> void setWhiteBalance(String value,
                                                           ApiCallback<T> callback) {
        // White balance is sent under "AWB".
        DeviceApi.setCommon("AWB", value, callback);
    }

    public <T extends DeviceResponse> void setWifiPwd(String  value,
                                                      ApiCallback<T> callback) {
        // The password and the SSID each have a dedicated DeviceApi call instead of setCommon, and
        // value is passed to it as given.
        DeviceApi.setWifiPW(value, callback);
    }

    public <T extends DeviceResponse> void setWifiSSID(String  value,
                                                       ApiCallback<T> callback) {
        DeviceApi.setWiFiSSID(value, callback);
    }
}
