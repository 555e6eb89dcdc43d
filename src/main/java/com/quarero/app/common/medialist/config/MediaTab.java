/*
 * One top tab of the album: its title, the camera folder it maps to and the sub tabs shown inside
 * it.
 */
package com.quarero.app.common.medialist.config;

import java.util.List;

public class MediaTab {
    public String name;
    /** The camera's folder: 0 Normal, 1 Event, 2 Park, 3 Photo. */
    public int type;
    public List<SubMediaTab> subs;

    public static MediaTab create(String name, int type, List<SubMediaTab> subs) {
        MediaTab tab = new MediaTab();
        tab.name = name;
        tab.type = type;
        tab.subs = subs;
        return tab;
    }

    /**
     * idx must lie within subs; an index out of range throws from List.get.
     */
    public SubMediaTab getSub(int idx) {
        return subs.get(idx);
    }
}
