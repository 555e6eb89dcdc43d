/*
 * Static helpers that format the current date and time, build a device label, percent-encode
 * spaces, detect a second tap within 500 ms and send a share request as an in-process broadcast.
 * The date and time helpers share one mutable Date and static formatters, so each call overwrites
 * tempDate before formatting it.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import res.StringRes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class DateTimeUtils {

    public static final DateFormat dateTimeFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public static final DateFormat timeFormat =
            new SimpleDateFormat("HH:mm:ss.SSS ", Locale.ENGLISH);
    public static final DateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    /**
     * Shared by getCurrentDate and getCurrentTime; each call sets it to the current time and then
     * formats it.
     */
    public static Date tempDate = new Date();

    public static String encodeSpaces(String text) {
        if (text != null) {
            // Only spaces are replaced; any other character that would need encoding is left as
            // is, and null input gives null.
            return text.replaceAll(" ", "%20");
        } else {
            return null;
        }
    }

    public static String getCurrentDate() {
        tempDate.setTime(System.currentTimeMillis());
        // Unlike getCurrentTime, a newline is appended here; the time pattern instead ends with a
        // trailing space.
        return dateFormat.format(tempDate) + "\n";
    }

    public static String getCurrentTime() {
        tempDate.setTime(System.currentTimeMillis());
        return timeFormat.format(tempDate);
    }


    public static String getDeviceName() {
        String deviceName = Build.BRAND;
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = Build.MANUFACTURER;
        }

        // BRAND is used unless it is empty, in which case MANUFACTURER is used; the chosen name
        // and MODEL fill the format resource.
        return AppContext.get().getString(
                StringRes.device_name_format, deviceName, Build.MODEL);
    }


    /**
     * Zero means no tap has been recorded yet.
     */
    public static long lastClickTime;

    public static boolean isDoubleClick() {
        long timeD = 0L;// 函数内部初始化为0
        // Example: lastClickTime 1000 and now 1300 gives a gap of 300, so true and the stored time
        // is kept; now 1600 gives 600, so 1600 is stored and false is returned.
        if (0L != lastClickTime) {
            timeD = System.currentTimeMillis() - lastClickTime;
            // After a hit the stored time is not updated, so further taps within 500 ms of the
            // stored one also count.
            if (0L < timeD && timeD <= 500L) {// 当前点击事件发生的时间和按钮上次点击事件发生的时间的时间差为0～500ms内，即视为双击事件
                return true;
            } else {
                lastClickTime = System.currentTimeMillis();
            }
        } else {
            lastClickTime = System.currentTimeMillis();
        }
        return false;
    }

    public static void shareToSns(Context context, String filePath, boolean isVideo) {
        Intent intent = new Intent("com.quarero.sharesdk.ShareKit.ACTION_SHARE_TO_SNS");
        intent.putExtra("SNS_MEDIA", filePath);
        intent.putExtra("SNS_IS_VIDEO", isVideo);
        // Only receivers registered with LocalBroadcastManager in this process receive it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
