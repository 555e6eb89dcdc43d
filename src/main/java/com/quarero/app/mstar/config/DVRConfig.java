/*
 * Holds mutable static defaults: the camera addresses, the identifying codes passed at boot,
 * feature switches, and the app id used in preference names.
 */
package com.quarero.app.mstar.config;

public class DVRConfig {

    public static String DEVICE_IP = "192.72.1.1";
    public static String DEVICE_IP2 = "192.168.1.1";

    public static String CODE = "1018";

    public static String IC_CHIP = "AIFF";

    public static String SOLUTION = "D000";

    public static String MANUFACTURER = "M000";

    public static boolean ENABLE_4G = false;

    public static boolean ENABLE_NET_BRIDGE = false;

    public static String APP_ID = "mstar";
}
