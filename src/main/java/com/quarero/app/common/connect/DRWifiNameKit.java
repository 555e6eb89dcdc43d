/*
 * Decides whether a Wi-Fi SSID looks like a dash-camera network by checking, without regard to
 * case, whether it contains any of a fixed set of keywords.
 */
package com.quarero.app.common.connect;

import java.util.HashSet;
import java.util.Locale;

/**
 * WIFI名
 */
public class DRWifiNameKit {

    /**
     * Lowercase keywords; a match is a substring of the lowercased SSID. The set is public and
     * mutable.
     */
    public static HashSet<String> KEYS = new HashSet<>();

    static {
        KEYS.add("dvr");
        KEYS.add("mini");
        KEYS.add("papago");
        KEYS.add("mxsx");
        KEYS.add("mtsx");
        KEYS.add("teye");
        KEYS.add("wjc");
        KEYS.add("cardv");
        KEYS.add("wykj");
        KEYS.add("lld");
        KEYS.add("decai");
    }

    /**
     * For example "CarDV_1234" becomes "cardv_1234", which contains "cardv", so the result is
     * true. Null gives false.
     */
    public static boolean guessDVRWifi(String ssid) {
        if (ssid != null) {
            String lower = ssid.toLowerCase(Locale.ENGLISH);
            for (String key : KEYS) {
                if (lower.contains(key)) {
                    return true;
                }
            }
        }
        return false;
    }
}
