/*
 * Lazily creates one shared holder for a SharedPrefsCache on the "location_short_db_sp"
 * preferences file. It shares the cache name used by LocationDbHolder, but clearing one leaves the
 * other's file untouched.
 */
package app.media;

import android.content.Context;

public class ShortLocationDbHolder {

    public static ShortLocationDbHolder instance;

    public SharedPrefsCache cache;

    public ShortLocationDbHolder() {
        cache = SharedPrefsCache.create("location_short_db_sp", "location_cache");
    }

    public static ShortLocationDbHolder getInstance() {
        if (null == instance) {
            instance = new ShortLocationDbHolder();
        }
        return instance;
    }

    public void clear(Context context) {
        cache.clear(context);
    }
}
