/*
 * Handles the Home key for one activity: while enabled, it sends an in-process pause-by-home
 * broadcast and then, if DrHelper asks for it, finishes the activity.
 */
package app.media;

import android.app.Activity;
import android.content.Intent;

import com.quarero.app.common.helper.DrHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class HomePauseHelper {

    public boolean enabled = true;
    public Activity activity;

    public HomePauseHelper(Activity activity) {
        this.activity = activity;
    }

    public void onHome() {
        if (enabled) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.quarero.lib.dr.res.utils.ACTION_PAUSE_BY_HOME"));
            // The broadcast is sent first in every case; finishing depends only on this result and
            // is skipped if the activity is already finishing.
            if (DrHelper.get().pauseToPlayActivity()) {
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
    }

    public static HomePauseHelper create(Activity activity) {
        return new HomePauseHelper(activity);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
