/*
 * Plays ffmpeg-made clips in TimaPlayerActivity and builds its Playlist and PlayerConfig2 extras
 * by writing parcels field by field. The tests check moving between items, automatic advance at
 * the end of a clip, and the playlist-update and stop broadcasts. A launch without a playlist must
 * finish at once. The playing helper is the sync point after each change, since the engine probes
 * files on its own thread.
 */
package com.quarero.lib.ijkplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import camera.CameraFixture;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import res.IdRes;

/** Job 18: the playlist player plays its items through the player stand-in; broadcasts update or stop it. */
@RunWith(RobolectricTestRunner.class)
public class TimaPlayerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a one-second 64x48 test pattern at 10 frames a second with ffmpeg, which must be on
     * the path; a non-zero exit fails the test.
     */
    private String video(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-nostdin", "-f", "lavfi", "-i",
                "testsrc=duration=1:size=64x48:rate=10", "-y", file.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return file.getPath();
    }

    /**
     * Writes the fields in the order the CREATOR reads them: the item count, then for each item a
     * 1, the url and the file name, then the current index. The position is rewound to 0 before
     * reading.
     */
    private static TimaPlayerActivity.Playlist playlist(int index, String... urls) {
        Parcel p = Parcel.obtain();
        p.writeInt(urls.length);
        for (String url : urls) {
            p.writeInt(1);
            p.writeString(url);
            p.writeString(new File(url).getName());
        }
        p.writeInt(index);
        p.setDataPosition(0);
        return TimaPlayerActivity.Playlist.CREATOR.createFromParcel(p);
    }

    /** Defaults except keep-screen-on and loop off, so a finished item moves on to the next. */
    private static TimaPlayerActivity.PlayerConfig2 config() {
        Parcel p = Parcel.obtain();
        for (int b : new int[]{0, 1, 1, 0, 1, 1, 0}) p.writeByte((byte) b);
        p.writeLong(5000);
        p.writeString("fitParent");
        p.writeByte((byte) 0);
        p.setDataPosition(0);
        return TimaPlayerActivity.PlayerConfig2.CREATOR.createFromParcel(p);
    }

    /** Runs the main looper until the view plays (the engine probes the file on its own thread). */
    private static IjkVideoView playing(TimaPlayerActivity activity) {
        IjkVideoView view = activity.findViewById(IdRes.ijk_video_view);
        CameraFixture.await(view::isPlaying);
        return view;
    }

    @Test
    public void playsItemsMovesOnAndObeysBroadcasts() throws Exception {
        String a = video("a.mp4"), b = video("b.mp4");
        Intent intent = new Intent().putExtra("config", config()).putExtra("play_list", playlist(0, a, b));
        TimaPlayerActivity activity = Robolectric.buildActivity(TimaPlayerActivity.class, intent).setup().get();
        IjkVideoView view = playing(activity);
        // A one-second clip reports about 1000 ms, within 100.
        assertEquals(1000, view.getDuration(), 100);

        // Next and previous each start a new item and move the index by one.
        activity.onNextClicked();
        playing(activity);
        assertEquals(1, activity.playlist.index);
        activity.onPreviousClicked();
        playing(activity);
        assertEquals(0, activity.playlist.index);

        // The item ends by the clock and the next one starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        playing(activity);
        assertEquals(1, activity.playlist.index);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity);
        // An update broadcast replaces the list, and idling the looper delivers it before the size
        // check.
        lbm.sendBroadcast(new Intent("om.tima.carnet.ijkplayer.TimaPlayerActivity.ACTION_UPDATE_PLAYLIST")
                .putExtra("play_list", playlist(0, b)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.playlist.items.size());
        // A stop broadcast finishes the activity.
        lbm.sendBroadcast(new Intent("om.tima.carnet.ijkplayer.TimaPlayerActivity.ACTION_STOP_PLAYER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingPlaylistClosesTheScreen() {
        Intent intent = new Intent().putExtra("config", config());
        // Without a play_list extra, the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(TimaPlayerActivity.class, intent).setup().get().isFinishing());
    }
}
