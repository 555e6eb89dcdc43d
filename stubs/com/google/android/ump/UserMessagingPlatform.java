// Stand-in for Google User Messaging Platform (not available here): no consent form is ever required.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * One consent state per process. Before the first update nothing is known and ads may not be
 * requested; an update finds that no consent is required, after which ads may be requested.
 * Callbacks come later on the main thread, as they would from the network.
 */
public class UserMessagingPlatform {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static Info info;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (info == null) {
            info = new Info();
        }
        return info;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, final ConsentForm.OnConsentFormDismissedListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormDismissed(null);
            }
        });
    }

    static class Info implements ConsentInformation {
        private volatile boolean notRequired;

        @Override
        public boolean canRequestAds() {
            return notRequired;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             final OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    notRequired = true;
                    onSuccess.onConsentInfoUpdateSuccess();
                }
            });
        }
    }
}
