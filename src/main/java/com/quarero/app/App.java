/*
 * Sets up the application when the process starts. In the main process only, it configures
 * logging, installs a crash logger and creates the app-open ad manager. In every process it then
 * initializes the app context, startup tasks and analytics, and starts logging activity resumes
 * and pauses.
 */
package com.quarero.app;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.ProcessUtils;
import com.blankj.utilcode.util.ScreenUtils;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.media.AppContext;

import com.blankj.utilcode.util.CrashUtils;
import com.blankj.utilcode.util.LogUtils;

import startup.AppInitializer;

import analytics.Analytics;

public class App extends Application {
    private static final String TAG = "App";

    /**
     * Registers lifecycle callbacks that only log the class name of each activity as it is resumed
     * or paused; the other callbacks do nothing.
     */
    private void watchActivites() {
        ((Application) getApplicationContext()).registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(App.TAG, "onActivityResumed:" + activity.getClass().getName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(App.TAG, "onActivityPaused:" + activity.getClass().getName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }
        });
    }

    private void initLog() {
        LogUtils.getConfig().setGlobalTag("TMLog");
        LogUtils.getConfig().setLogSwitch(true);
        // Only messages at INFO or above reach the console, while file logging is on and log files
        // are kept for seven days.
        LogUtils.getConfig().setConsoleFilter(Log.INFO);
        LogUtils.getConfig().setSaveDays(7);
        LogUtils.getConfig().setLog2FileSwitch(true);
        // Writes one INFO entry with device model, Android release and SDK level, screen and app
        // window sizes and the app info, marking each main-process start.
        LogUtils.i("====================>>Application initApp<<====================", "device_model: " + DeviceUtils.getModel(), "android_version: " + Build.VERSION.RELEASE, "android_sdk_version: " + Build.VERSION.SDK_INT, "screenW:" + ScreenUtils.getScreenWidth() + " screenH:" + ScreenUtils.getScreenHeight() + " appW:" + ScreenUtils.getAppScreenWidth() + " appH:" + ScreenUtils.getAppScreenHeight(), AppUtils.getAppInfo());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (ProcessUtils.isMainProcess()) {
            initLog();
            CrashUtils.init(new CrashUtils.OnCrashListener() {
                @Override
                public void onCrash(CrashUtils.CrashInfo crashInfo) {
                    LogUtils.e("程序崩溃:", crashInfo);
                }
            });
            // The manager is not stored here; its constructor registers it with the application
            // and the process lifecycle, which keep it reachable.
            new AppOpenManager(this);
        }
        AppContext.init(this);
        AppInitializer.init(this);
        Analytics.init(this);
        watchActivites();
    }
}
