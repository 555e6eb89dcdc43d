/*
 * Shows an app-open ad when the app comes to the foreground and reports the end of that splash
 * phase through a local broadcast. On each foreground start it shows a loaded ad. Otherwise it
 * gathers consent (skipped for a zh-CN locale), initializes the Mobile Ads SDK once and loads an
 * ad. Static atomic flags shared by every instance keep loads from overlapping and mark a
 * timed-out wait or an ad on screen. A 5 s timer ends the wait if no ad arrives.
 */
package com.quarero.app;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.LanguageUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import res.StringRes;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    /**
     * Action and extra key of the splash-finished broadcast; splashAdFinish builds its intent from
     * literals with these same values.
     */
    public static final String INTENT_ACTION_SPLASH_AD = "intent_action_splash_ad";
    public static final String NOTIFY_SPLASH_AD_FINISH = "notify_splash_ad_finish";
    private static final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Set for the length of one load so a second fetchAd call returns at once instead of starting
     * another.
     */
    private static final AtomicBoolean isSplashADLoading = new AtomicBoolean(false);
    /**
     * Set by the timeout task; once true, a late load result neither shows the ad nor sends a
     * second finish broadcast.
     */
    private static final AtomicBoolean isSplashADTimeout = new AtomicBoolean(false);
    /**
     * True from the moment an ad appears until it is dismissed; while set, showAdIfAvailable does
     * nothing and fetchAd loads without showing.
     */
    private static final AtomicBoolean isSplashADShowing = new AtomicBoolean(false);
    /**
     * Null until askPermission runs outside zh-CN, and canRequestAds reports false while it is
     * null.
     */
    private static ConsentInformation consentInformation;
    private final Application mApplication;
    private final int SPLASH_AD_TIMEOUT = 5000;
    /**
     * Created without a Looper argument, so the timeout runs on the looper of the thread that
     * built this manager.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.i("开屏广告超时,定时任务被执行!!!");
            AppOpenManager.isSplashADTimeout.set(true);
            AppOpenManager.this.splashAdFinish();
        }
    };
    /**
     * Holds the last started or resumed activity and becomes null when that activity is destroyed.
     * It is used as the host for the consent form and for show().
     */
    private Activity mCurrentActivity;
    /**
     * Milliseconds since the epoch of the last time an ad appeared; 0 means never, so the first
     * interval check passes.
     */
    private long mLastShowTime = 0L;
    /**
     * Loaded ad waiting to be shown; cleared when it is dismissed or fails to show so fetchAd can
     * load a new one.
     */
    private AppOpenAd mAppOpenAd = null;

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (this.mCurrentActivity == activity) {
            this.mCurrentActivity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.mCurrentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.mCurrentActivity = activity;
    }

    /**
     * Observing ProcessLifecycleOwner makes onStart run each time the app's first activity starts,
     * that is, whenever the app enters the foreground.
     */
    public AppOpenManager(Application mApplication) {
        this.mApplication = mApplication;
        this.mApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    /**
     * A zh-CN system locale allows ads without consent; otherwise consent information must already
     * exist and allow requests.
     */
    public static boolean canRequestAds() {
        if (isChinaLanguage()) {
            return true;
        }
        if (consentInformation == null || !consentInformation.canRequestAds()) {
            return false;
        }
        return true;
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    private static boolean isChinaLanguage() {
        Locale locale = LanguageUtils.getSystemLanguage();
        return TextUtils.equals(locale.getLanguage(), "zh") && TextUtils.equals(locale.getCountry(), "CN");
    }

    private void askPermission() {
        if (isChinaLanguage()) {
            initializeMobileAdsSdk();
            return;
        }
        ConsentRequestParameters consentRequestParameters = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        consentInformation = UserMessagingPlatform.getConsentInformation(mCurrentActivity);
        LogUtils.i("(1)征求意见: 准备确定是否需要征求意见.");
        ConsentInformation.OnConsentInfoUpdateSuccessListener successListener = new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
            @Override
            public void onConsentInfoUpdateSuccess() {
                LogUtils.i("第1步成功.");
                LogUtils.i("(2)征求意见: 加载并展示表单.");
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(mCurrentActivity, new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(FormError formError) {
                        // The SDK starts only when the form closed without error and consent
                        // allows ads; any other outcome broadcasts the finish at once.
                        if (formError == null && consentInformation.canRequestAds()) {
                            if (consentInformation.canRequestAds()) {
                                LogUtils.i("第2步成功.");
                                initializeMobileAdsSdk();
                                return;
                            }
                            return;
                        }
                        LogUtils.e("第2步失败.", formError == null ? "" : formError.getErrorCode(), formError != null ? formError.getMessage() : "", "准备发送开屏广告结束通知!");
                        AppOpenManager.this.splashAdFinish();
                    }
                });
            }
        };
        ConsentInformation.OnConsentInfoUpdateFailureListener failureListener = new ConsentInformation.OnConsentInfoUpdateFailureListener() {
            @Override
            public void onConsentInfoUpdateFailure(FormError formError) {
                LogUtils.e("第1步失败.", formError.getErrorCode(), formError.getMessage(), "准备发送开屏广告结束通知!");
                AppOpenManager.this.splashAdFinish();
            }
        };
        consentInformation.requestConsentInfoUpdate(mCurrentActivity, consentRequestParameters, successListener, failureListener);
        // Checked right after the request so consent already allowing ads starts the SDK without
        // waiting for the update. If the success listener later calls initializeMobileAdsSdk too,
        // the atomic flag and the checks in fetchAd keep a second initialization or an overlapping
        // load from happening.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    private void initializeMobileAdsSdk() {
        // getAndSet lets only the first call in the process initialize the SDK; every call still
        // goes on to fetchAd.
        if (!isMobileAdsInitializeCalled.getAndSet(true)) {
            LogUtils.i("初始化广告SDK");
            MobileAds.initialize(this.mApplication);
        }
        fetchAd();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        LogUtils.i("onStart()");
        showAdIfAvailable();
    }

    private void fetchAd() {
        // When set, the ad is shown as soon as it loads and the timeout is armed.
        boolean shouldShow;
        if (this.mAppOpenAd != null) {
            return;
        }
        // getAndSet claims the loading flag in one step; it is cleared only in the load callbacks.
        if (isSplashADLoading.getAndSet(true)) {
            return;
        }
        // Decides whether this load should also show. With an ad on screen it is a preload for
        // later. If the last ad appeared 6 s or less ago, the load shows only when MainActivity is
        // current. Otherwise it shows.
        if (isSplashADShowing.get()) {
            shouldShow = false;
        } else {
            if (!showIntervalPassed()) {
                shouldShow = this.mCurrentActivity != null && (this.mCurrentActivity instanceof MainActivity);
            } else {
                shouldShow = true;
            }
        }
        LogUtils.i("fetchAd(" + shouldShow + "): 开始加载开屏广告!");
        final AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                LogUtils.i("fetchAd(): 加载开屏广告成功!", ad);
                AppOpenManager.isSplashADLoading.set(false);
                AppOpenManager.this.mAppOpenAd = ad;
                // Only a load meant to be shown cancels the timer, and it shows the ad only if the
                // timer has not fired first.
                if (shouldShow) {
                    AppOpenManager.this.mHandler.removeCallbacks(AppOpenManager.this.mRunnable);
                    if (!AppOpenManager.isSplashADTimeout.get()) {
                        AppOpenManager.this.showAdIfAvailable();
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                LogUtils.e("fetchAd(): 加载开屏广告失败!", loadAdError.toString());
                AppOpenManager.isSplashADLoading.set(false);
                // A failed load meant to be shown ends the splash wait itself unless the timeout
                // already did.
                if (shouldShow) {
                    AppOpenManager.this.mHandler.removeCallbacks(AppOpenManager.this.mRunnable);
                    if (!AppOpenManager.isSplashADTimeout.get()) {
                        AppOpenManager.this.splashAdFinish();
                    }
                }
            }
        };
        // The timeout is armed only for a load that will be shown, and its flag is reset so an
        // earlier timeout does not block this one.
        if (shouldShow) {
            isSplashADTimeout.set(false);
            this.mHandler.postDelayed(this.mRunnable, SPLASH_AD_TIMEOUT);
        }
        AppOpenAd.load(this.mApplication, this.mApplication.getString(StringRes.appOpenAdUnitId), getAdRequest(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    // True once more than 6 seconds have passed since an ad was last shown.
    private boolean showIntervalPassed() {
        // Example: shown at 10000 ms and checked at 15000 ms gives 5000, not above 6000, so false;
        // with mLastShowTime 0 the check is true.
        return new Date().getTime() - this.mLastShowTime > 6000L;
    }

    private void showAdIfAvailable() {
        // Three cases: with an ad already on screen nothing happens; a loaded ad is shown if the
        // interval has passed; with no loaded ad the consent and load chain starts.
        if (!isSplashADShowing.get()) {
            if (this.mAppOpenAd != null) {
                if (showIntervalPassed()) {
                    LogUtils.i("Will show ad.");
                    this.mAppOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            AppOpenManager.this.mAppOpenAd = null;
                            // fetchAd runs while the showing flag is still true, so the next ad is
                            // preloaded without a timer and without being shown.
                            AppOpenManager.this.fetchAd();
                            AppOpenManager.isSplashADShowing.set(false);
                            AppOpenManager.this.splashAdFinish();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            LogUtils.e("开屏广告,展示失败:", adError);
                            AppOpenManager.this.mAppOpenAd = null;
                            AppOpenManager.this.splashAdFinish();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            AppOpenManager.isSplashADShowing.set(true);
                            AppOpenManager.this.mLastShowTime = new Date().getTime();
                        }
                    });
                    this.mAppOpenAd.show(this.mCurrentActivity);
                } else if (this.mCurrentActivity != null && (this.mCurrentActivity instanceof MainActivity)) {
                    // Reached when a loaded ad is held back inside the 6 s interval and
                    // MainActivity is current: the splash wait ends at once.
                    splashAdFinish();
                }
            } else {
                LogUtils.i("No loaded ad.");
                askPermission();
            }
        }
    }

    private void splashAdFinish() {
        Intent inAdFinish = new Intent("intent_action_splash_ad");
        inAdFinish.putExtra("notify_splash_ad_finish", true);
        LocalBroadcastManager.getInstance(this.mApplication).sendBroadcast(inAdFinish);
    }
}
