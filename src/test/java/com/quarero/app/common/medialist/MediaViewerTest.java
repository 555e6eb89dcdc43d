/*
 * Exercises the video player, the trimmer, the share screen and the photo viewer on real media
 * that ffmpeg writes into the app's video folder, and checks the outputs with ffprobe. Items reach
 * the viewers through HotStatus before each activity is built. Helpers run external commands, find
 * views by their text, click menu rows by item id and read the shared URI from a chooser intent.
 * menu and photoMenu are also called from MediaAlbumTest.
 */
package com.quarero.app.common.medialist;

import static camera.CameraFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import camera.CameraFixture;

import com.quarero.app.common.helper.DrHelper;
import com.quarero.app.common.helper.SignInManager;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.config.HotStatus;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.mstar.MstarLauncher;
import com.quarero.app.mstar.helper.PluginHelper;
import com.quarero.lib.ijkplayer.IjkVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;

import res.IdRes;
import res.StringRes;

/** Video player, trim and share, photo viewer (jobs 11 to 13) on files that ffmpeg makes. */
@RunWith(RobolectricTestRunner.class)
public class MediaViewerTest {
    private String videos;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the first test's folders for good; each test has its own
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection must open it before get(null) can read
        // the map.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        if (!DrHelper.isDrAttached()) {
            MstarLauncher.boot();
        }
        // Every test writes its media here, so the folder must exist before the first ffmpeg call.
        videos = MediaConfig.getInstance().getVideoPath();
        new File(videos).mkdirs();
    }

    @After
    public void tearDown() {
        SignInManager.unInit();
        PluginHelper.release();
    }

    private static String run(String... cmd) throws Exception {
        // stderr is merged into stdout, so a failing command's message becomes the assertion text.
        // Reading all output before waitFor keeps the process from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** A test-pattern video of the given seconds, a key frame every second. */
    private static MediaItem video(String path, int seconds) throws Exception {
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=5:duration=" + seconds,
                "-g", "5", "-pix_fmt", "yuv420p", path);
        // fromLocal needs the "<digits>_tima_" name form, so callers must pass such paths or they
        // get null.
        return MediaItem.fromLocal(new File(path));
    }

    private static double seconds(String path) throws Exception {
        // csv=p=0 prints only the bare duration in seconds, which parseDouble reads directly.
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path));
    }

    /**
     * Searches depth-first for the first TextView whose text equals the given string, or returns
     * null if none matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Clicks every row whose adapter id equals id, then idles so work the click posted runs; if no
     * id matches, nothing is clicked.
     */
    static void menu(ListView list, long id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                list.performItemClick(null, i, id);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void photoMenu(PlayPhotoActivity act, long id) {
        act.clickMore(act.findViewById(IdRes.title));
        View popup = shadowOf(act.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content view is either the list itself or a group whose first child is the
        // list.
        menu(popup instanceof ListView ? (ListView) popup : (ListView) ((ViewGroup) popup).getChildAt(0), id);
    }

    /**
     * Takes the last started activity, which must be a chooser. It checks the MIME type of the
     * wrapped share intent and returns that intent's EXTRA_STREAM URI.
     */
    private static Uri sharedStream(android.app.Activity act, String type) {
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, share.getType());
        return share.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void videoPlayerWrapsAndSavesAsAndSharesTheItemShown() throws Exception {
        List<MediaItem> items = new ArrayList<>(Arrays.asList(
                video(videos + "1704189600000_tima_A.MOV", 2), video(videos + "1704103200000_tima_B.MP4", 2)));
        // Hands both items to the player, starting at index 0, which is A.
        HotStatus.setSwapData(items, 0, true);
        HotStatus.setDelete(true);
        ActivityController<PlayVideoActivity> screen = Robolectric.buildActivity(PlayVideoActivity.class).setup();
        PlayVideoActivity act = screen.get();
        TextView title = act.findViewById(IdRes.tv_title);
        View root = act.findViewById(android.R.id.content);
        assertEquals("A.MOV", title.getText().toString());
        // The button with this symbol steps forward and wraps from the last item to the first; the
        // other symbol steps back with the same wrap.
        find(root, "\u23ED").performClick();
        assertEquals("B.MP4", title.getText().toString());
        find(root, "\u23ED").performClick();
        assertEquals("A.MOV", title.getText().toString());
        find(root, "\u23EE").performClick();
        assertEquals("B.MP4", title.getText().toString());

        // an .mp4 is shared as it is, under its own name
        act.clickMore(root);
        // Menu id 5 shares the item shown.
        menu(ShadowDialog.getLatestDialog().findViewById(IdRes.popup_list_view), 5);
        assertTrue(sharedStream(act, "video/*").toString().endsWith("1704103200000_tima_B.MP4"));

        // save as remuxes the .MOV with ffmpeg into an mp4 named after it
        find(root, "\u23EE").performClick();
        act.clickMore(root);
        // Id 1 saves as. The message shows the target path with .mp4 in place of .MOV, and the
        // remuxed cache file must probe as an mp4 container.
        menu(ShadowDialog.getLatestDialog().findViewById(IdRes.popup_list_view), 1);
        await(() -> ShadowDialog.getLatestDialog().findViewById(IdRes.dialog_message) != null);
        String msg = ((TextView) ShadowDialog.getLatestDialog().findViewById(IdRes.dialog_message)).getText().toString();
        assertTrue(msg, msg.endsWith("DCIM/TMCam/Videos/1704189600000_tima_A.mp4"));
        String temp = act.getCacheDir() + "/share/temp_cache.mp4";
        assertTrue(run("ffprobe", "-v", "error", "-show_entries", "format=format_name", "-of", "csv=p=0", temp).contains("mp4"));

        // edit opens the trimmer on the file shown
        act.clickMore(root);
        // Id 0 starts the editor with the shown file's full path.
        menu(ShadowDialog.getLatestDialog().findViewById(IdRes.popup_list_view), 0);
        Intent edit = shadowOf(act).getNextStartedActivity();
        assertEquals(videos + "1704189600000_tima_A.MOV", edit.getStringExtra("DIRECT_SHARE_VIDEO"));

        // snapshot: the host has no GPU, so the render view gets a surface to copy a frame from
        ((TextureView) ((ViewGroup) act.findViewById(IdRes.ijk_video_view)).getChildAt(0)).setSurfaceTexture(new SurfaceTexture(0));
        find(root, "\uD83D\uDCF7").performClick();
        await(() -> act.getString(StringRes.snapshot_saved).equals(CameraFixture.toast()));
        // Index 1 is the snapshot's insert, because the save-as export above made the first one.
        ContentValues shot = shadowOf(act.getContentResolver()).getInsertStatements().get(1).getContentValues();
        assertEquals("DCIM/TMCam/Images/", shot.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // both exports closed the media-store streams they wrote
        assertTrue(ShadowCloseGuard.getErrors().stream().noneMatch(e -> Arrays.toString(e.getStackTrace()).contains("openOutputStream")));

        // in landscape the bars over the video hide
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        assertEquals(View.GONE, act.findViewById(IdRes.top_bar).getVisibility());
        RuntimeEnvironment.setQualifiers("+port");
        screen.configurationChange();
        assertEquals(View.VISIBLE, act.findViewById(IdRes.top_bar).getVisibility());

        // delete removes the local file and goes on with the next one
        act.clickMore(root);
        // Id 4 deletes. After confirmation, the player moves on to B and A's file is gone.
        menu(ShadowDialog.getLatestDialog().findViewById(IdRes.popup_list_view), 4);
        ShadowDialog.getLatestDialog().findViewById(IdRes.dialog_positive).performClick();
        await(() -> "B.MP4".equals(title.getText().toString()));
        assertFalse(new File(videos + "1704189600000_tima_A.MOV").exists());
    }

    @Test
    public void trimCutsTheChosenRangeAndSharesIt() throws Exception {
        // A 20-second source, long enough that the trimmer's range shows 0.0 s to 15.0 s.
        video(videos + "1704189600000_tima_LONG.MP4", 20);
        Intent intent = new Intent().putExtra("DIRECT_SHARE_VIDEO", videos + "1704189600000_tima_LONG.MP4");
        VideoEditorActivity editor = Robolectric.buildActivity(VideoEditorActivity.class, intent).setup().get();
        View root = editor.findViewById(android.R.id.content);
        String out = editor.getCacheDir() + "/share/sns_result.mp4";
        // OK acts once the trimmer has the video's length: the range shows, then one press, then the trim's end
        await(() -> find(root, "0.0 s - 15.0 s") != null);
        find(root, editor.getString(android.R.string.ok)).performClick();
        await(editor::isFinishing);
        assertEquals(out, shadowOf(editor).getNextStartedActivity().getStringExtra("TRIMMED_VIDEO_URL"));
        double length = seconds(out);
        // The bounds leave slack around the 15-second range rather than requiring an exact length.
        assertTrue("trimmed to " + length, length > 14 && length < 16.5);

        ActivityController<ShareMediaActivity> screen = Robolectric.buildActivity(ShareMediaActivity.class,
                new Intent().putExtra("TRIMMED_VIDEO_URL", out)).setup();
        ShareMediaActivity share = screen.get();
        share.clickShareMore(null);
        // The shared copy is named with a fixed prefix, 14 digits and .mp4.
        assertTrue(sharedStream(share, "video/*").getLastPathSegment().matches("TMCam_\\d{14}\\.mp4"));

        // leaving the screen releases the preview's player
        IjkVideoView preview = share.findViewById(IdRes.video_view);
        await(() -> preview.getDuration() > 0);
        screen.pause().stop().destroy();
        // A duration of -1 after destroy shows the preview's player was released.
        assertEquals(-1, preview.getDuration());
    }

    @Test
    public void photoViewerPagesTogglesTheBarAndShares() throws Exception {
        List<MediaItem> items = new ArrayList<>();
        for (String name : new String[]{"1704189600000_tima_P1.JPG", "1704103200000_tima_P2.JPG"}) {
            // Writes one frame of the test pattern under a .JPG name.
            run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120", "-frames:v", "1", videos + name);
            items.add(MediaItem.fromLocal(new File(videos + name)));
        }
        // Starts at index 1, so the first title shown is P2.
        HotStatus.setSwapData(items, 1, true);
        PlayPhotoActivity act = Robolectric.buildActivity(PlayPhotoActivity.class).setup().get();
        TextView title = act.findViewById(IdRes.title);
        assertEquals("P2.JPG", title.getText().toString());
        ((ViewPager) act.findViewById(IdRes.photo_pager)).setCurrentItem(0);
        assertEquals("P1.JPG", title.getText().toString());

        View photo = ((ViewPager) act.findViewById(IdRes.photo_pager)).getChildAt(0).findViewById(IdRes.photo_view);
        long t = SystemClock.uptimeMillis();
        // A down and up at the same point 50 ms apart makes a tap. One second of idle lets the
        // toggle run and hide the top bar.
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, act.findViewById(IdRes.top_bar).getVisibility());

        // Id 3 shares the photo now shown, which is P1.
        photoMenu(act, 3);
        assertTrue(sharedStream(act, "image/*").toString().endsWith("_tima_P1.JPG"));
    }
}
