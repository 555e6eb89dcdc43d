package app.media;

import android.content.Context;

/**
 * The application context, for code that has none of its own. App.onCreate calls init.
 */
public final class AppContext {
    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static Context get() {
        return context;
    }
}
