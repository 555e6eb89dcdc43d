/*
 * Tells landscape from portrait in two ways and sets system UI flags. A static, process-wide
 * answer is computed once from display metrics, falling back to the configuration, and kept until
 * reset. Each instance's applyOrientationUi instead reads its activity's current configuration,
 * then applies the landscape flags (immersive fullscreen by default) or the portrait flags to the
 * decor view.
 */
package app.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class OrientationHelper {


    /**
     * Null means not yet computed; the static methods synchronize on the class, so concurrent
     * first callers compute it only once.
     */
    public static Boolean landscapeCache;

    public Activity activity;
    public int landscapeUiFlags;
    public int portraitUiFlags;

    public OrientationHelper(Activity activity, int landscapeFlags, int portraitFlags) {
        this.activity = activity;
        this.landscapeUiFlags = landscapeFlags;
        this.portraitUiFlags = portraitFlags;
    }

    public static synchronized boolean isLandscape() {
        if (landscapeCache == null) {
            try {
                WindowManager wm = (WindowManager) AppContext.get().getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(dm);
                // A square display counts as landscape.
                landscapeCache = dm.widthPixels >= dm.heightPixels;
            } catch (Exception e) {
                Configuration configuration = AppContext.get().getResources().getConfiguration();
                // If the metrics lookup throws, the configuration decides instead; an undefined
                // orientation counts as portrait.
                landscapeCache = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
            }
        }
        return landscapeCache;
    }

    public static synchronized boolean isPortrait() {
        return !isLandscape();
    }


    public static OrientationHelper newInstance(Activity activity) {
        // Hides the status and navigation bars. Sticky immersive lets a swipe show them for a
        // while, and the layout flags keep content from resizing as they come and go.
        int landscapeFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // SYSTEM_UI_FLAG_VISIBLE is zero, so portrait clears every flag.
        return new OrientationHelper(activity, landscapeFlags, View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public static OrientationHelper newInstance(Activity activity, int landscapeFlags, int portrait) {
        return new OrientationHelper(activity, landscapeFlags, portrait);
    }

    /**
     * Recomputes right away, so after a display change the cache holds the new answer.
     */
    public static synchronized void reset() {
        landscapeCache = null;
        isLandscape();
    }

    public void applyOrientationUi() {
        if (isLandscapeNow()) {
            enterFullscreen();
        } else {
            exitFullscreen();
        }
    }

    /**
     * Reads the live configuration rather than landscapeCache, so the two can differ after a
     * rotation until reset is called.
     */
    public boolean isLandscapeNow() {
        Configuration configuration = activity.getResources().getConfiguration();
        return (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    public void enterFullscreen() {
        activity.getWindow().getDecorView().setSystemUiVisibility(landscapeUiFlags);
    }

    public void exitFullscreen() {
        activity.getWindow().getDecorView().setSystemUiVisibility(portraitUiFlags);
    }
}
