/*
 * Combines seven WorkManager constraint controllers (battery charging, battery not low, storage
 * not low, and four network conditions) into one decision per work spec. replace gives the tracked
 * specs to every controller. When one controller reports its constraint met, onConstraintMet
 * checks each reported id against all controllers and forwards only those that none still
 * constrains. A not-met report is forwarded without filtering. Every entry point synchronizes on a
 * single lock, so controller callbacks, replace and reset never run at the same time.
 */
package work.constraints;

import android.content.Context;

import androidx.work.Logger;

import androidx.work.impl.constraints.WorkConstraintsCallback;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

import androidx.work.impl.constraints.controllers.BatteryNotLowController;
import androidx.work.impl.constraints.controllers.BatteryChargingController;
import androidx.work.impl.constraints.controllers.ConstraintController;
import androidx.work.impl.constraints.controllers.NetworkConnectedController;
import androidx.work.impl.constraints.controllers.NetworkMeteredController;
import androidx.work.impl.constraints.controllers.NetworkNotRoamingController;
import androidx.work.impl.constraints.controllers.NetworkUnmeteredController;
import androidx.work.impl.constraints.controllers.StorageNotLowController;

public class ConstraintsTracker implements ConstraintController.OnConstraintUpdatedCallback {
    public static final String TAG = Logger.tagWithPrefix("WorkConstraintsTracker");
    public final WorkConstraintsCallback callback;
    public final ConstraintController[] controllers;
    public final Object lock;
    public ConstraintsTracker(Context context,
                              TaskExecutor taskExecutor,
                              WorkConstraintsCallback callback) {

        // The controllers receive the application context, so the tracker does not keep the
        // passed-in Context alive.
        Context appContext = context.getApplicationContext();
        this.callback = callback;
        controllers = new ConstraintController[] {
                new BatteryChargingController(appContext, taskExecutor),
                new BatteryNotLowController(appContext, taskExecutor),
                new StorageNotLowController(appContext, taskExecutor),
                new NetworkConnectedController(appContext, taskExecutor),
                new NetworkUnmeteredController(appContext, taskExecutor),
                new NetworkNotRoamingController(appContext, taskExecutor),
                new NetworkMeteredController(appContext, taskExecutor),
        };
        // Controllers get this tracker as their callback only in replace, so no callback can
        // arrive before the lock exists.
        lock = new Object();
    }

    @Override
    public void onConstraintMet(List<String> workSpecs) {
        synchronized (lock) {
            // A spec listed twice in workSpecs is added twice if it passes the check.
            List conditionsMetWorkSpecs = new ArrayList<>();
            for (String workSpec : workSpecs) {
                // For example, a spec that needs both an unmetered network and charging is
                // forwarded on the network controller's met event only if the charging controller
                // no longer constrains it.
                if (areAllConstraintsMet(workSpec)) {
                    Logger.get().debug(TAG, String.format("Constraints met for %s", workSpec));
                    conditionsMetWorkSpecs.add(workSpec);
                }
            }

            // Called even when the filtered list is empty. A null callback turns both
            // notifications into no-ops.
            if (callback != null) {
                callback.onAllConstraintsMet(conditionsMetWorkSpecs);
            }
        }
    }

    @Override
    public void onConstraintNotMet(List workSpecs) {
        synchronized (lock) {
            if (callback != null) {
                callback.onAllConstraintsNotMet(workSpecs);
            }
        }
    }

    /**
     * Returns false at the first controller that constrains the spec, so the array order decides
     * which controller gets logged.
     */
    public boolean areAllConstraintsMet(String workSpecId) {
        synchronized (lock) {
            for (ConstraintController controller : controllers) {
                if (controller.isWorkSpecConstrained(workSpecId)) {
                    Logger.get().debug(TAG, String.format("Work %s constrained by %s", workSpecId,
                            controller.getClass().getSimpleName()));
                    return false;
                }
            }

            return true;
        }
    }

    public void replace(Iterable workSpecs) {
        synchronized (lock) {
            // Callbacks are detached while the lists are swapped, so updates caused by replace are
            // not forwarded while other controllers still hold the old specs. They are reattached
            // only after every controller has the new set.
            for (ConstraintController controller : controllers) {
                controller.setCallback(null);
            }

            for (ConstraintController controller : controllers) {
                controller.replace(workSpecs);
            }

            for (ConstraintController controller : controllers) {
                controller.setCallback(this);
            }
        }
    }

    /**
     * Calls reset on each controller under the lock. Unlike replace, it does not detach or
     * reattach the callbacks.
     */
    public void reset() {
        synchronized (lock) {
            for (ConstraintController controller : controllers) {
                controller.reset();
            }
        }
    }
}
