package prefs;

import app.media.SpUtils;

/**
 * A plugin's own preferences: the same file that SpUtils.get(code) writes.
 */
public final class PluginPreferences {
    private final SpUtils sp;

    private PluginPreferences(SpUtils sp) {
        this.sp = sp;
    }

    public static PluginPreferences of(String code) {
        return new PluginPreferences(SpUtils.get(code));
    }

    /**
     * "" when nothing is stored.
     */
    public String getString(String key) {
        return sp.pref.getString(key, "");
    }

    public void putString(String key, String value) {
        sp.putString(key, value);
    }
}
