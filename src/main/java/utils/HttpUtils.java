package utils;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class HttpUtils {
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Runs the request on the shared client's threads; the callback hears the result.
     */
    public static void enqueue(Request request, Callback callback) {
        client.newCall(request).enqueue(callback);
    }
}
