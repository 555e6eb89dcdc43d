package app.media;

import android.net.wifi.WifiNetworkSpecifier;

public abstract class WifiUtils {

    /**
     * Returns a new builder on every call; WifiNetworkSpecifier needs API 29 or later.
     */
    public static WifiNetworkSpecifier.Builder createSpecifierBuilder() {
        return new WifiNetworkSpecifier.Builder();
    }
}
