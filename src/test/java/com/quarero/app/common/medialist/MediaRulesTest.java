package com.quarero.app.common.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.config.MediaAction;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.config.MediaTabs;
import com.quarero.app.common.medialist.config.SubMediaTab;
import com.quarero.app.mstar.eyes.medialist.config.devices.MediaConfigImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.media.MediaUtils;

/** The rules of the album's own classes: local file names, order, action flags, folders and tabs. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fromLocalSplitsTimeAndNameAndSkipsOtherFiles() throws Exception {
        File f = tmp.newFile("1704103200000_tima_FILE0001.MOV");
        Files.write(f.toPath(), new byte[1536]);
        MediaItem item = MediaItem.fromLocal(f);
        assertEquals(1704103200000L, item.time);
        assertEquals("FILE0001.MOV", item.name);
        assertEquals(f.getAbsolutePath(), item.url);
        assertEquals("1.50K", item.sizeStr);
        assertNull(MediaItem.fromLocal(tmp.newFile("FILE0002.MOV")));
        assertNull(MediaItem.fromLocal(tmp.newFile("today_tima_FILE0003.MOV")));
    }

    @Test
    public void itemsSortNewestFirst() {
        List<MediaItem> list = new ArrayList<>();
        for (long t : new long[]{2000, 3000, 1000}) {
            MediaItem m = new MediaItem();
            m.time = t;
            list.add(m);
        }
        Collections.sort(list);
        assertEquals(Arrays.asList(3000L, 2000L, 1000L),
                Arrays.asList(list.get(0).time, list.get(1).time, list.get(2).time));
    }

    @Test
    public void actionFlagsOfTheCameraTabs() {
        MediaAction action = new MediaAction(18);
        assertTrue(action.hasDelete());
        assertTrue(action.hasDownload());
        assertFalse(action.hasLock());
        assertFalse(action.hasUnlock());
    }

    @Test
    public void configFoldersAndLocalMode() {
        MediaConfig.init(new MediaConfigImpl());
        MediaConfig config = MediaConfig.getInstance();
        String dr = MediaConfig.getDrPath();
        assertTrue(config.getVideoPath().startsWith(dr) && config.getVideoPath().endsWith("/"));
        assertTrue(config.getPhotoPath().startsWith(dr) && !config.getPhotoPath().equals(config.getVideoPath()));
        MediaItem item = new MediaItem();
        item.time = 1700;
        item.name = "A.MOV";
        assertEquals(config.getVideoPath() + "1700_tima_A.MOV", MediaUtils.getItemPath(config.getVideoPath(), item));

        config.updateConfig(true);
        MediaTabs tabs = config.getMediaTabs();
        assertEquals(3, tabs.getSize());
        for (int i = 0; i < tabs.getSize(); i++) {
            for (SubMediaTab sub : tabs.getSubTabs(i)) {
                assertTrue(sub.local);
            }
        }
        assertFalse(tabs.getSubTabs(config.getPhotoTabIdx()).get(0).video);
        config.updateConfig(false);
        assertFalse(config.getMediaTabs().getSubTabs(0).get(0).local);
    }
}
