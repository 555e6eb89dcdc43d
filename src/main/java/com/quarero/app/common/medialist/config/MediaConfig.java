package com.quarero.app.common.medialist.config;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.Consts;

/**
 * The album's tabs and the phone folders downloads go to. One instance, set by init.
 */
public abstract class MediaConfig {
    private static MediaConfig instance;

    public boolean localListMode;
    private MediaTabs mediaTabs = new MediaTabs();

    public static void init(MediaConfig config) {
        instance = config;
    }

    public static MediaConfig getInstance() {
        return instance;
    }

    /** The app's media folder on the phone, ending with a separator. */
    public static String getDrPath() {
        return Utils.getApp().getExternalFilesDir(null).getPath() + Consts.DR_FOLDER_NAME;
    }

    public String getVideoPath() {
        return getDrPath() + "Videos/";
    }

    public String getPhotoPath() {
        return getDrPath() + "Images/";
    }

    /** Rebuilds the tabs for the phone's files (local) or the camera's. */
    public void updateConfig(boolean local) {
        localListMode = local;
        MediaTabs tabs = new MediaTabs();
        onCreateTabs(tabs);
        for (int i = 0; i < tabs.getSize(); i++) {
            for (SubMediaTab sub : tabs.getSubTabs(i)) {
                sub.local = local;
            }
        }
        mediaTabs = tabs;
    }

    public MediaTabs getMediaTabs() {
        return mediaTabs;
    }

    public abstract int getVideoTabIdx();

    public abstract int getPhotoTabIdx();

    public abstract void onCreateTabs(MediaTabs tabs);
}
