/*
 * Checks the storage screen. It shows the recordings folder size, the phone's total space, the
 * folder path and a notification threshold. A threshold picked in its dialog must survive into a
 * new instance of the screen. A file of known length is created first so the folder size has a
 * fixed expected value.
 */
package com.quarero.app.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarero.app.common.medialist.config.MediaConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;

import app.media.StorageUtil;
import camera.CameraFixture;
import res.IdRes;

@RunWith(RobolectricTestRunner.class)
public class StorageActivityTest {

    private static String text(StorageActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheFiguresAndKeepsTheChosenThreshold() throws Exception {
        File video = new File(MediaConfig.getDrPath(), "Videos/20240101120000_tima_A.MP4");
        video.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(video, "rw")) {
            // 3 * 1024 * 1024 / 2 = 1572864 bytes, set by length with nothing written. That is 1.5
            // × 1024 × 1024, which the screen must show as 1.50MB.
            out.setLength(3 * 1024 * 1024 / 2);
        }
        StorageActivity storage = Robolectric.setupActivity(StorageActivity.class);
        CameraFixture.await(() -> text(storage, IdRes.dr_size).equals("1.50MB"));
        File phone = Environment.getExternalStorageDirectory();
        // Compares with the same formatter applied to the external storage's total space, so the
        // test does not depend on the host's disk size.
        assertEquals(StorageUtil.formatBytes(phone.getTotalSpace()), text(storage, IdRes.total_size));
        assertTrue(text(storage, IdRes.local_path).contains(MediaConfig.getDrPath()));
        // 5GB is the threshold shown before any choice is made.
        assertEquals("5GB", text(storage, IdRes.notify_size));

        storage.clickConfig(null);
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(IdRes.dialog_radio_group)).getChildAt(4).performClick();
        CameraFixture.await(() -> text(storage, IdRes.notify_size).equals("20GB"));
        // A freshly set-up activity must read the saved value back, proving the choice is
        // persisted and not just held by the first screen.
        StorageActivity again = Robolectric.setupActivity(StorageActivity.class);
        CameraFixture.await(() -> text(again, IdRes.notify_size).equals("20GB"));
    }
}
