package startup;

import android.app.Application;

import com.blankj.utilcode.util.Utils;

public final class AppInitializer {
    /**
     * Hands the application to the utility library, whose toasts, logs and lookups need it.
     */
    public static void init(Application app) {
        Utils.init(app);
    }
}
