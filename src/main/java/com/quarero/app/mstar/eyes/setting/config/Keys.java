/*
 * Defines the string keys that name each camera setting, with one public constant per setting. The
 * values are short lowercase identifiers and do not always match the constant names: KEY_TV_MODE
 * is "tv" and KEY_FLICKER is "flicker_frequency".
 */
package com.quarero.app.mstar.eyes.setting.config;

public class Keys {

    public static final String KEY_EXPOSURE = "exposure";
    public static final String KEY_FLICKER ="flicker_frequency";
    public static final String KEY_GSENSOR = "gsensor";
    public static final String KEY_LOOPING_VIDEO = "looping_video";
    public static final String KEY_MOTION_DETECT ="motion_detect";
    public static final String KEY_PHOTO_RESOLUTION = "photo_resolution";
    public static final String KEY_POWER_SAVING = "power_saving";
    public static final String KEY_SOUND_INDICATOR = "sound_indicator";
    public static final String KEY_TIMESTAMP ="timestamp";
    public static final String KEY_TV_MODE = "tv";
    public static final String KEY_VIDEO_RESOLUTION = "video_resolution";
    public static final String KEY_WHITE_BALANCE = "white_balance";
}
