/*
 * Collects the event and page names as compile-time String constants. Java copies such constants
 * into each class that uses them, so a changed value reaches callers only once they are
 * recompiled.
 */
package events;

/**
 * Names of the events and pages passed to analytics.Analytics.
 */
public final class AnalyticsEvent {
    /**
     * Each value is its constant's name in lower case, so renaming a constant leaves what is sent
     * unchanged, while editing a value changes the name that is sent. The constants are in
     * alphabetical order by name throughout.
     */
    public static final String LUNCH_PLUGIN = "lunch_plugin";
    /**
     * The names from here through the urgent entry share the t_e_wifi_ prefix, with the local ones
     * before the tachograph ones.
     */
    public static final String T_E_WIFI_LOCAL_LOOK_PHOTO = "t_e_wifi_local_look_photo";
    public static final String T_E_WIFI_LOCAL_PLAY_VIDEO = "t_e_wifi_local_play_video";
    public static final String T_E_WIFI_TACHOGRAPH_DELETE = "t_e_wifi_tachograph_delete";
    public static final String T_E_WIFI_TACHOGRAPH_DOWNLOAD_CANCEL = "t_e_wifi_tachograph_download_cancel";
    public static final String T_E_WIFI_TACHOGRAPH_GENERAL = "t_e_wifi_tachograph_general";
    public static final String T_E_WIFI_TACHOGRAPH_LOOK_PHOTO = "t_e_wifi_tachograph_look_photo";
    public static final String T_E_WIFI_TACHOGRAPH_PARK = "t_e_wifi_tachograph_park";
    public static final String T_E_WIFI_TACHOGRAPH_PHOTO = "t_e_wifi_tachograph_photo";
    public static final String T_E_WIFI_TACHOGRAPH_PLAY_VIDEO = "t_e_wifi_tachograph_play_video";
    public static final String T_E_WIFI_TACHOGRAPH_SELECT = "t_e_wifi_tachograph_select";
    public static final String T_E_WIFI_TACHOGRAPH_SELECT_ALL = "t_e_wifi_tachograph_select_all";
    public static final String T_E_WIFI_TACHOGRAPH_SELECT_CANCEL = "t_e_wifi_tachograph_select_cancel";
    public static final String T_E_WIFI_TACHOGRAPH_START_RECORDING = "t_e_wifi_tachograph_start_recording";
    public static final String T_E_WIFI_TACHOGRAPH_STOP_RECORDING = "t_e_wifi_tachograph_stop_recording";
    public static final String T_E_WIFI_TACHOGRAPH_URGENT = "t_e_wifi_tachograph_urgent";
    /**
     * These two values end in _page, the page names the class comment mentions alongside events.
     */
    public static final String T_P_WIFI_LOACAL_ALBUM_PAGE = "t_p_wifi_loacal_album_page";
    public static final String T_P_WIFI_TACHOGRAPH_ALBUM_PAGE = "t_p_wifi_tachograph_album_page";
    /**
     * The unprefixed wifi_ names follow, local ones before tachograph ones.
     */
    public static final String WIFI_LOCAL_IMG = "wifi_local_img";
    public static final String WIFI_LOCAL_IMG_RELEASED = "wifi_local_img_released";
    public static final String WIFI_LOCAL_IMG_SHARE = "wifi_local_img_share";
    public static final String WIFI_TACHOGRAPH_IMG_DOWNLOAD = "wifi_tachograph_img_download";
    public static final String WIFI_TACHOGRAPH_LINK = "wifi_tachograph_link";
    public static final String WIFI_TACHOGRAPH_PREVIEW = "wifi_tachograph_preview";
    public static final String WIFI_TACHOGRAPH_SET = "wifi_tachograph_set";
    public static final String WIFI_TACHOGRAPH_VIDEO_DOWNLOAD = "wifi_tachograph_video_download";
    public static final String WIFI_TACHOGRAPH_VIDEO_LIST = "wifi_tachograph_video_list";
}
