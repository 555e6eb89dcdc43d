/*
 * Reads the update_config_url string resource through AppContext on the first call and returns the
 * value kept in a static field after that.
 */
package app.media;

import res.StringRes;

public abstract class ResourceStringCache {
    public static String cachedValue = null;

    public static synchronized String getCachedValue() {
        if (null == cachedValue) {
            loadValue();
        }
        return cachedValue;
    }

    /**
     * Can be called directly to reload the value, for example after a locale change.
     */
    public static void loadValue() {
        cachedValue = AppContext.get().getString(StringRes.update_config_url);
    }
}
