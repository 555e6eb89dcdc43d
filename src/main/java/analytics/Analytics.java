package analytics;

import android.content.Context;
import android.util.Log;

/**
 * Usage events and page visits, written to the log (no analytics service is attached).
 */
public final class Analytics {
    private static final String TAG = "Analytics";
    private static String app;

    public static void init(Context context) {
        app = context.getPackageName();
    }

    public static void track(String event) {
        Log.i(TAG, app + " event: " + event);
    }

    public static void onPageStart(String page) {
        Log.i(TAG, app + " page start: " + page);
    }

    public static void onPageEnd(String page) {
        Log.i(TAG, app + " page end: " + page);
    }
}
