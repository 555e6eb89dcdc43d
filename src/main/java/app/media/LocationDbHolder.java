/*
 * Lazily creates one shared holder for a SharedPrefsCache tied to the "location_db_sp" preferences
 * file. clear empties both the in-memory map and that stored file.
 */
package app.media;

import android.content.Context;

public class LocationDbHolder {

    public static LocationDbHolder instance;

    public SharedPrefsCache cache;

    public LocationDbHolder() {
        cache = SharedPrefsCache.create("location_db_sp", "location_cache");
    }

    public static LocationDbHolder getInstance() {
        if (null == instance) {
            instance = new LocationDbHolder();
        }
        return instance;
    }

    public void clear(Context context) {
        cache.clear(context);
    }
}
