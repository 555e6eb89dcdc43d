/*
 * Pairs a SharedPreferences file name with an in-memory HashMap. clear empties the map and then
 * removes every key stored in that preferences file.
 */
package app.media;

import android.content.Context;

import java.util.HashMap;

public class SharedPrefsCache {
    public String prefsName;
    public String cacheName;
    public HashMap cache;

    public SharedPrefsCache(String prefsName, String cacheName) {
        this.prefsName = prefsName;
        this.cacheName = cacheName;
        cache = new HashMap();
    }

    public static SharedPrefsCache create(String prefsName, String cacheName) {
        return new SharedPrefsCache(prefsName, cacheName);
    }

    public void clear(Context context) {
        if (cache != null) {
            cache.clear();
        }
        // commit writes synchronously, so the file is already empty when clear returns. Only
        // prefsName selects the file; cacheName plays no part here.
        context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
