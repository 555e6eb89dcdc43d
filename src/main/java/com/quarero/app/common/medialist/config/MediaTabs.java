/*
 * An ordered list of MediaTab, filled by MediaConfig's onCreateTabs and read by index.
 */
package com.quarero.app.common.medialist.config;

import java.util.ArrayList;
import java.util.List;

public class MediaTabs {
    private List<MediaTab> tabs = new ArrayList<>();

    /**
     * Keeps the given list itself; getSize and the getters then index into it.
     */
    public void setTabs(List<MediaTab> tabs) {
        this.tabs = tabs;
    }

    public int getSize() {
        return tabs.size();
    }

    public MediaTab getTab(int idx) {
        return tabs.get(idx);
    }

    public List<SubMediaTab> getSubTabs(int idx) {
        return tabs.get(idx).subs;
    }
}
