package work.constraints;

import android.content.Context;

import androidx.work.Logger;

import taskexecutor.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

import controllers.AppContextHolder;
import controllers.ConnectAbstractMarkerA;
import controllers.ConnectAbstractMarkerC;
import controllers.ConstraintControllerD;
import controllers.ConstraintControllerE;
import controllers.ConstraintControllerF;
import controllers.ConstraintControllerG;
import controllers.ConstraintControllerH;

/**
 * A work spec counts as ready only when none of the controllers reports it as constrained.
 */
public class ConstraintsTracker implements ConnectAbstractMarkerC.ConstraintListener {
    public static final String TAG = Logger.tagWithPrefix("WorkConstraintsTracker");
    public final ConstraintsCallback callback;
    public final ConnectAbstractMarkerC[] controllers;
    public final Object lock;
    public ConstraintsTracker(Context context,
                              TaskExecutor taskExecutor,
                              ConstraintsCallback callback) {

        Context appContext = context.getApplicationContext();
        this.callback = callback;
        controllers = new ConnectAbstractMarkerC[] {
                new ConnectAbstractMarkerA(appContext, taskExecutor),
                new AppContextHolder(appContext, taskExecutor),
                new ConstraintControllerH(appContext, taskExecutor),
                new ConstraintControllerD(appContext, taskExecutor),
                new ConstraintControllerG(appContext, taskExecutor),
                new ConstraintControllerF(appContext, taskExecutor),
                new ConstraintControllerE(appContext, taskExecutor),
        };
        lock = new Object();
    }

    @Override
    public void onConstraintsMet(List workSpecs) {
        // Assumes workSpecs holds String ids. Each one is re-checked against every controller, not
        // just the one that fired.
        synchronized (lock) {
            List conditionsMetWorkSpecs = new ArrayList<>();
            for (String workSpec : (List<String>) workSpecs) {
                if (areAllConstraintsMet(workSpec)) {
                    Logger.get().a(TAG, String.format("Constraints met for %s", workSpec));
                    conditionsMetWorkSpecs.add(workSpec);
                }
            }

            // With no callback, results are discarded. Otherwise the list is passed even when
            // empty.
            if (callback != null) {
                callback.onConstraintsMet(conditionsMetWorkSpecs);
            }
        }
    }

    @Override
    public void onConstraintsBroken(List workSpecs) {
        // Broken constraints are forwarded without filtering.
        synchronized (lock) {
            if (callback != null) {
                callback.onConstraintsBroken(workSpecs);
            }
        }
    }

    /**
     * Stops at the first controller that constrains the id and logs that controller's class name.
     */
    public boolean areAllConstraintsMet(String workSpecId) {
        synchronized (lock) {
            for (ConnectAbstractMarkerC controller : controllers) {
                if (controller.isConstrained(workSpecId)) {
                    Logger logger = Logger.get();
                    String format = String.format("Work %s constrained by %s", workSpecId,
                            controller.getClass().getSimpleName());
                    logger.a(TAG, format);
                    return false;
                }
            }

            return true;
        }
    }

    public void replaceWorkSpecs(Iterable workSpecs) {
        synchronized (lock) {
            // Listeners are detached before any replace and reattached only after all controllers
            // are updated, so no controller reports to this tracker mid-replacement.
            for (ConnectAbstractMarkerC controller : controllers) {
                controller.setListener(null);
            }

            for (ConnectAbstractMarkerC controller : controllers) {
                controller.replace(workSpecs);
            }

            for (ConnectAbstractMarkerC controller : controllers) {
                controller.setListener(this);
            }
        }
    }

    public void resetConstraints() {
        synchronized (lock) {
            for (ConnectAbstractMarkerC controller : controllers) {
                controller.reset();
            }
        }
    }
}
