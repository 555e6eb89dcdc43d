/*
 * Wraps the owner of a thumbnail request so callers can ask whether it can still show results,
 * checking whichever of activity, fragment or context is set.
 */
package media.thumbnail;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

public class TargetHolder {
    public Activity activity;
    public Fragment fragment;
    public androidx.fragment.app.Fragment supportFragment;
    public Context context;

    /**
     * Stores the activity only as context, so isAlive judges it through the instanceof branch near
     * the end.
     */
    public TargetHolder(Activity activity) {
        this.context = activity;
    }

    public TargetHolder(Context context) {
        this.context = context;
    }

    public TargetHolder(androidx.fragment.app.Fragment fragment) {
        this.supportFragment = fragment;
        this.context = fragment.getContext();
    }

    public boolean isAlive() {
        if (activity != null)
            return !activity.isFinishing();

        if (supportFragment != null)
            return supportFragment.isAdded();

        if (fragment != null)
            return fragment.isAdded();

        if (context instanceof Activity)
            return !((Activity) context).isFinishing();
        // A context that is not an Activity is always treated as alive.
        return true;
    }

}
