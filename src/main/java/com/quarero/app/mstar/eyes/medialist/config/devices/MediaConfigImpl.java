/*
 * Builds the media browser layout for this device: three top-level tabs, two for video and one for
 * photos. Each tab holds a single sub-tab whose actions combine delete and download.
 * getVideoTabIdx returns 0 and getPhotoTabIdx returns 2, which are the positions of the first
 * video tab and the photo tab in the list that onCreateTabs builds. For the photo tab, the number
 * passed to MediaTab.create is 3, not its list position.
 */
package com.quarero.app.mstar.eyes.medialist.config.devices;

import com.quarero.app.common.medialist.config.MediaAction;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.config.MediaTab;
import com.quarero.app.common.medialist.config.MediaTabs;
import com.quarero.app.common.medialist.config.SubMediaTab;

import res.StringRes;

import java.util.ArrayList;
import java.util.List;

import app.media.AppContext;

public class MediaConfigImpl extends MediaConfig {
    @Override
    public int getVideoTabIdx() {
        return 0;
    }

    @Override
    public int getPhotoTabIdx() {
        return 2;
    }

    @Override
    public void onCreateTabs(MediaTabs tabs) {
        List<MediaTab> tabList = new ArrayList<>();
        // The list is handed to tabs while still empty and filled afterwards; each sub-tab list is
        // likewise added to its tab before it gets its single entry.
        tabs.setTabs(tabList);

        List<SubMediaTab> tab1 = new ArrayList<>();
        tabList.add(MediaTab.create(AppContext.get().getString(StringRes.string_media_video_tab), 0, tab1));

        MediaAction action1 = new MediaAction(MediaAction.DELETE | MediaAction.DOWNLOAD);
        tab1.add(SubMediaTab.createVideo(AppContext.get().getString(StringRes.string_media_sub_tab), 0, action1));

        List<SubMediaTab> tab2 = new ArrayList<>();
        tabList.add(MediaTab.create(AppContext.get().getString(StringRes.string_media_second_video_tab), 1, tab2));

        MediaAction action2 = new MediaAction(MediaAction.DELETE | MediaAction.DOWNLOAD);
        tab2.add(SubMediaTab.createVideo(AppContext.get().getString(StringRes.string_media_sub_tab), 0, action2));

        List<SubMediaTab> tab3 = new ArrayList<>();
        tabList.add(MediaTab.create(AppContext.get().getString(StringRes.string_media_photo_tab), 3, tab3));

        MediaAction action3 = new MediaAction(MediaAction.DELETE | MediaAction.DOWNLOAD);
        tab3.add(SubMediaTab.createPhoto(AppContext.get().getString(StringRes.string_media_sub_tab), 0, action3));
    }
}
