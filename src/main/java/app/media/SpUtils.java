/*
 * Keeps one wrapper per SharedPreferences file name in a static map, so get(name) returns the same
 * instance each time; blank names use the file "spUtils". Writes use apply, so reads through the
 * same preferences see them at once while the disk write happens in the background.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.collection.SimpleArrayMap;

/**
 * 一些懒的SharedPreferences工具
 */
final public class SpUtils {
  public SharedPreferences pref;

  public SpUtils(String name) {
    pref = AppContext.get().getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  /**
   * Keyed by preference file name; entries are added on first use and never removed.
   */
  public static SimpleArrayMap<String, Object> instances = new SimpleArrayMap<>();

  public static SpUtils get() {
    return get("");
  }

  public static SpUtils get(String spName) {
    // Null, empty or whitespace-only names, including the "" passed by get(), fall back to
    // "spUtils".
    if (isBlank(spName)) {
      spName = "spUtils";
    }
    SpUtils spInstance = (SpUtils) instances.get(spName);
    if (spInstance == null) {
      spInstance = new SpUtils(spName);
      instances.put(spName, spInstance);
    }
    return spInstance;
  }

  /**
   * Empty and null count as blank, and whitespace follows Character.isWhitespace.
   */
  public static boolean isBlank(String text) {
    if (text == null) return true;
    int length = text.length();
    for (int i = 0; i < length; i++) {
      if (!Character.isWhitespace(text.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  public boolean getBoolean(String key, boolean ifNone) {
    return pref.getBoolean(key, ifNone);
  }

  public int getInt(String key, int defaultValue) {
    return pref.getInt(key, defaultValue);
  }

  public void putInt(String key, int value) {
    // apply updates memory immediately and writes to disk asynchronously, without reporting
    // failure.
    pref.edit().putInt(key, value).apply();
  }

  public void putString(String key, String value) {
    pref.edit().putString(key, value).apply();
  }

  public void putBoolean(String key, boolean value) {
    pref.edit().putBoolean(key, value).apply();
  }
}
