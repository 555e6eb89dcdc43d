/*
 * Checks how MediaItem.fromLocal reads a downloaded file. A name of the form
 * "<digits>_tima_<name>" yields the time, display name, absolute path as URL and a size string. A
 * name without that prefix, or with a non-numeric one, yields null.
 */
package com.quarero.app.common.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quarero.app.common.medialist.beans.MediaItem;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album's local file names. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fromLocalSplitsTimeAndNameAndSkipsOtherFiles() throws Exception {
        File f = tmp.newFile("1704103200000_tima_FILE0001.MOV");
        // 1536 bytes is 1.5 × 1024, shown as 1.50K.
        Files.write(f.toPath(), new byte[1536]);
        MediaItem item = MediaItem.fromLocal(f);
        assertEquals(1704103200000L, item.time);
        assertEquals("FILE0001.MOV", item.name);
        assertEquals(f.getAbsolutePath(), item.url);
        assertEquals("1.50K", item.sizeStr);
        assertNull(MediaItem.fromLocal(tmp.newFile("FILE0002.MOV")));
        assertNull(MediaItem.fromLocal(tmp.newFile("today_tima_FILE0003.MOV")));
    }
}
