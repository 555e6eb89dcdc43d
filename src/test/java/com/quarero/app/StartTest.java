package com.quarero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.app.common.connect.ConnectActivity;
import com.quarero.app.common.helper.DrHelper;
import com.quarero.app.common.helper.SignInManager;
import com.quarero.app.mstar.helper.DrCallbackImpl;
import com.quarero.app.mstar.helper.PluginHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 1 (start) and job 20 (app-open ad): App's AppOpenManager asks the ads stand-in, whose load
 * fails, so the finish notice ends MainActivity's wait before its own time-out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * ProcessLifecycleOwner is one static instance per test JVM and Robolectric installs no content
     * provider to attach it, so the test moves it as a device does when the launcher brings the
     * app to the front, and back when the test ends.
     */
    private static LifecycleRegistry process() {
        return (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
    }

    /** Also undoes what boot() registered with this test's App, as the camera fixture does. */
    @After
    public void processToBack() {
        process().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        SignInManager.unInit();
        PluginHelper.release();
    }

    private static List<Intent> listen() {
        final List<Intent> notices = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notices.add(intent);
            }
        }, new IntentFilter(AppOpenManager.INTENT_ACTION_SPLASH_AD));
        return notices;
    }

    /** Only what is due now runs (neither time-out), so the start can come only from the notice. */
    @Test
    public void startReachesConnectActivityWithRealCallback() {
        List<Intent> notices = listen();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        process().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process().handleLifecycleEvent(Lifecycle.Event.ON_START);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, next).setup().get();
        // laid out below the status bar, not under it
        assertEquals(0, connect.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        assertTrue(notices.get(0).getBooleanExtra(AppOpenManager.NOTIFY_SPLASH_AD_FINISH, false));
        assertTrue(DrHelper.isDrAttached());
        assertTrue(DrHelper.get() instanceof DrCallbackImpl);
    }

    /** With no notice at all (the process never comes to the front), MainActivity's own time-out starts. */
    @Test
    public void withoutNoticeTheOwnTimeOutStarts() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ConnectActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void zhCnSkipsConsentAndStillSendsTheNotice() {
        List<Intent> notices = listen();
        assertTrue(AppOpenManager.canRequestAds());
        new AppOpenManager(RuntimeEnvironment.getApplication()).onStart();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notices.get(0).getBooleanExtra(AppOpenManager.NOTIFY_SPLASH_AD_FINISH, false));
    }
}
