package utils;

import android.content.Context;
import android.provider.Settings;

import app.media.WiFiUtils;

public final class DeviceUtils {
    /**
     * The phone's serial for the profile report: its Android ID.
     */
    public static String getSeriesNo(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The camera's serial for the profile report: the BSSID (MAC) of its Wi-Fi access point.
     */
    public static String getSeriesNoDr(Context context) {
        return WiFiUtils.getInstance().getBssid();
    }
}
