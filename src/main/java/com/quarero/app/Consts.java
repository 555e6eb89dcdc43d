/*
 * Holds shared string constants: broadcast actions, shared-preference file names, preference keys
 * for a Wi-Fi SSID and password, and a ':' separator named for SSID and password. DR_FOLDER_NAME
 * and DR_FILE_PRE are not final, so other code may change them at runtime.
 */
package com.quarero.app;

public class Consts {
    public static final String ACTION_DR_DISABLE_SSID_FAILED = "com.quarero.carnet.ACTION_DR_DISABLE_SSID_FAILED";
    public static final String ACTION_DR_WIFI_CHANGED = "com.quarero.carnet.ACTION_DR_WIFI_CHANGED";
    public static final String SPNAME_DR_WIFI = "dr_wifi";
    public static final String SPNAME_PLUGIN = "Plugin";
    public static final String SPNAME_TACHOGRAPH = "Tachograph";
    public static final String SP_CONNECTED_DR = "SP_CONNECTED_DR";
    public static String DR_FOLDER_NAME = "/TMCam/";
    public static String DR_FILE_PRE = "TMCam_";
    public static final String WIFI_SSID = "wifi_ssid";
    public static final String WIFI_PSW = "wifi_psw";
    public static final String WIFI_SSID_PWD_SEPARATE = ":";
}
