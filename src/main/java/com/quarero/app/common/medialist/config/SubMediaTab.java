/*
 * One sub tab: its label, its type, whether it lists videos or photos and which actions it offers.
 * It is built only through createVideo or createPhoto.
 */
package com.quarero.app.common.medialist.config;

public class SubMediaTab {
    public String name;
    public int type;
    public boolean video;
    /** Set by MediaConfig.updateConfig: the tab lists the phone's files, not the camera's. */
    public boolean local;
    public MediaAction action;

    /**
     * Private, so each sub tab comes from one of the two factories, and video is fixed by which
     * factory is called. local stays false until MediaConfig.updateConfig sets it.
     */
    private static SubMediaTab create(String name, int type, boolean video, MediaAction action) {
        SubMediaTab sub = new SubMediaTab();
        sub.name = name;
        sub.type = type;
        sub.video = video;
        sub.action = action;
        return sub;
    }

    public static SubMediaTab createVideo(String name, int type, MediaAction action) {
        return create(name, type, true, action);
    }

    public static SubMediaTab createPhoto(String name, int type, MediaAction action) {
        return create(name, type, false, action);
    }
}
