/*
 * Drives the media album screen end to end. It runs against a loopback HTTP camera server whose
 * files live in a temporary SD folder, and against local files in the app's video folder. Each
 * test writes clips, opens MediaListActivity in camera or local mode, and pulls the list fragment
 * and its adapter out of the fragment tree. It then waits for the adapter to fill before acting.
 * Helpers select items, press dialog buttons and idle the main looper, so posted UI work has run
 * before each assertion. Setup points DeviceKit at the server and clears cached settings; teardown
 * stops the server and releases sign-in and plugin state.
 */
package com.quarero.app.common.medialist;

import static camera.CameraFixture.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import camera.CameraServer;

import com.quarero.app.common.devices.mstar.device.ApiCallback;
import com.quarero.app.common.helper.DrHelper;
import com.quarero.app.common.helper.SignInManager;
import com.quarero.app.common.devices.mstar.device.DeviceApi;
import com.quarero.app.common.devices.mstar.device.beans.AllSettingsResponse;
import com.quarero.app.common.devices.mstar.device.beans.CameraMenuResponse;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.fragments.GlideHelper;
import com.quarero.app.common.medialist.fragments.MediaGroupFragment;
import com.quarero.app.common.medialist.fragments.MediaListFragment;
import com.quarero.app.mstar.MstarLauncher;
import com.quarero.app.mstar.helper.PluginHelper;
import com.quarero.app.mstar.device.DeviceKit;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Random;

import media.thumbnail.ThumbnailRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import res.IdRes;
import res.StringRes;

/** Camera and local album (jobs 6 to 10) through MediaListActivity, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaAlbumTest {
    /**
     * JUnit deletes this folder after each test, so every test starts with an empty camera SD
     * card.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private CameraServer camera;

    @Before
    public void setUp() throws Exception {
        // Boot runs only when isDrAttached reports false, so several tests in one JVM do not boot
        // twice.
        if (!DrHelper.isDrAttached()) {
            MstarLauncher.boot();
        }
        root = tmp.newFolder("sd");
        // The second argument is the firmware string the server reports. The new-chipset test
        // overwrites it through camera.menu to change how the album lists files.
        camera = new CameraServer(root, "8339-1.0");
        // DeviceKit.deviceIP takes the form host:port, built from the loopback address and the
        // value start(0) returns for the free port it bound.
        DeviceKit.deviceIP = InetAddress.getLoopbackAddress().getHostAddress() + ":" + camera.start(0);
        // Cleared so settings fetched in one test do not reach the next; only the new-chipset test
        // fills this in.
        DeviceKit.settings = null;
    }

    @After
    public void tearDown() {
        camera.stop();
        SignInManager.unInit();
        PluginHelper.release();
    }

    /**
     * Writes 40000 pseudo-random bytes seeded from the file name's hash, so the same name always
     * gets the same content. It returns those bytes so a download can be compared byte for byte.
     */
    private byte[] clip(File file, String when) throws Exception {
        byte[] b = new byte[40000];
        new Random(file.getName().hashCode()).nextBytes(b);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), b);
        // SimpleDateFormat parses in the default time zone, so the modified time falls on the
        // host's local day and minute.
        file.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(when).getTime());
        return b;
    }

    /**
     * local_mode false lists the camera and true lists the phone's video folder; setup() runs the
     * activity through create, start and resume.
     */
    private MediaListActivity open(boolean local) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaListActivity.class)
                .putExtra("local_mode", local);
        return Robolectric.buildActivity(MediaListActivity.class, intent).setup().get();
    }

    private static MediaListFragment list(MediaListActivity act) {
        return list(act, 0);
    }

    /**
     * Walks the activity's fragments to the MediaGroupFragment whose ARG_IDX equals tab. If no
     * group matches, it throws an AssertionError.
     */
    private static MediaListFragment list(MediaListActivity act, int tab) {
        for (Fragment g : act.getSupportFragmentManager().getFragments()) {
            if (g instanceof MediaGroupFragment && g.getArguments().getInt(MediaGroupFragment.ARG_IDX) == tab) {
                // Returns on the first child found; a matching group with no children falls
                // through to the next group.
                for (Fragment f : g.getChildFragmentManager().getFragments()) {
                    return (MediaListFragment) f;
                }
            }
        }
        throw new AssertionError("no list");
    }

    private static MediaListFragment.MediaItemAdapter adapter(MediaListFragment f) {
        return (MediaListFragment.MediaItemAdapter) ((RecyclerView) f.getView().findViewById(IdRes.RECYCLER_VIEW)).getAdapter();
    }

    /**
     * Switches on selection mode and idles so the switch lands before any row is clicked. It then
     * clicks every adapter row whose name equals name, so duplicate names are all toggled.
     */
    private static void check(MediaListActivity act, MediaListFragment f, String name) {
        act.clickChecking(null);
        shadowOf(Looper.getMainLooper()).idle();
        MediaListFragment.MediaItemAdapter a = adapter(f);
        for (int i = 0; i < a.getItemCount(); i++) {
            if (name.equals(a.getItem(i).name)) {
                f.onItemClick(a.getItem(i), i);
            }
        }
    }

    /**
     * Clicks the positive button of the newest dialog, then runs what the click posted to the main
     * looper.
     */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(IdRes.dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Seventeen clips on the default firmware: the first directory request asks for 16. The
     * adapter therefore holds 16 items plus a footer for loading more.
     */
    @Test
    public void oldChipsetPagesBy16AndSelectAllLeavesTheFooterOut() throws Exception {
        for (int i = 0; i < 17; i++) {
            // Minutes 10 through 26 make each file later than the one before, so FILE0016 is the
            // newest.
            clip(new File(root, String.format("Normal/FILE%04d.MOV", i)), "2024-01-02 10:" + (10 + i));
        }
        MediaListActivity act = open(false);
        MediaListFragment f = list(act);
        MediaListFragment.MediaItemAdapter a = adapter(f);
        await(() -> a.getPureItemSize() == 16 && a.isFooterExists());
        // Switches from grid to list layout, as the isGrid check confirms.
        f.getView().findViewById(IdRes.EXT_LIST_LAYOUT).performClick();
        assertFalse(act.isGrid());
        // Row 0 is a day header, and row 1 is the newest file.
        assertTrue(a.getItem(0).header);
        assertEquals("FILE0016.MOV", a.getItem(1).name);
        assertTrue(camera.requests.stream().anyMatch(r -> r.contains("action=dir") && r.contains("count=16")));
        // Thumbnails point at the camera's /thumb path for the same relative file.
        assertTrue(a.getItem(1).thumbnail.endsWith("/thumb/Normal/FILE0016.MOV"));

        act.clickChecking(null);
        shadowOf(Looper.getMainLooper()).idle();
        // Select all counts only the 16 items, leaving the header and the footer out. The title
        // shows that count in parentheses.
        act.clickCheckingAll(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(16, a.getCheckingItems().size());
        assertTrue(((TextView) act.findViewById(IdRes.tv_media_title)).getText().toString().endsWith("(16)"));
    }

    @Test
    public void newChipsetListsAllFoldersByDayFiltersDownloadsAndDeletes() throws Exception {
        // With this firmware string and the fetched camera menu, the album lists every folder with
        // a trddir request, which is how Rear/Normal/B2.MOV appears.
        camera.menu.put("FWversion", "862x-1.0");
        DeviceKit.settings = new AllSettingsResponse();
        // Fetches the menu synchronously from the server, so DeviceKit.settings holds the answer
        // before the album opens.
        DeviceKit.settings.cameraMenu = DeviceApi.getProperties("Camera.Menu.*", ApiCallback.sync(CameraMenuResponse.class));
        byte[] a1 = clip(new File(root, "Normal/A1.MOV"), "2024-01-01 09:00");
        clip(new File(root, "Normal/B1.MOV"), "2024-01-02 10:00");
        clip(new File(root, "Rear/Normal/B2.MOV"), "2024-01-02 11:00");
        MediaListActivity act = open(false);
        MediaListFragment f = list(act);
        MediaListFragment.MediaItemAdapter a = adapter(f);
        await(() -> a.getPureItemSize() == 3);
        // [day 2, B2, B1, day 1, A1], no footer
        assertEquals(5, a.getItemCount());
        assertTrue(a.getItem(0).header && a.getItem(3).header);
        assertEquals("B2.MOV", a.getItem(1).name);
        assertTrue(camera.requests.stream().anyMatch(r -> r.contains("action=trddir")));

        // time filter: the last day, 00:00 to 23:59
        f.getView().findViewById(IdRes.EXT_FILTER).performClick();
        // The filter screen is started for a result. Its times extra holds one entry per day in
        // the list, two here.
        Intent filterIntent = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(2, filterIntent.getStringArrayListExtra("times").size());
        TimeFilterActivity filter = Robolectric.buildActivity(TimeFilterActivity.class, filterIntent).setup().get();
        filter.clickFilter(null);
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // Delivers the filter's result back to the album as the framework would, then idles so the
        // list rebuilds.
        shadowOf(act).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Three rows remain: one header and the two files of the later day.
        assertEquals(3, a.getItemCount());
        f.getView().findViewById(IdRes.EXT_FILTER_CLOSE).performClick();
        // Closing the filter brings back all five rows.
        assertEquals(5, a.getItemCount());

        // download resumes a partial <name>.tmp with Range into <time>_tima_<name>
        String videos = MediaConfig.getInstance().getVideoPath();
        new File(videos).mkdirs();
        // A 1000-byte file of zeros sits where the download keeps its partial .tmp file.
        Files.write(new File(videos + "A1.MOV.tmp").toPath(), new byte[1000]);
        check(act, f, "A1.MOV");
        f.getView().findViewById(IdRes.ACTION_DOWNLOAD).performClick();
        // Row 4 is A1, under the second day header.
        MediaItem item = a.getItem(4);
        File saved = new File(videos + item.time + "_tima_A1.MOV");
        await(() -> saved.exists() && !ShadowDialog.getLatestDialog().isShowing());
        // Expected content is the clip with its first 1000 bytes replaced by zeros. That matches
        // only if the download kept the partial and fetched from byte 1000 on; a full re-download
        // would fail here.
        byte[] expected = a1.clone();
        Arrays.fill(expected, 0, 1000, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(saved.toPath()));
        // No partial file may be left once the final file is in place.
        assertFalse(new File(videos + "A1.MOV.tmp").exists());
        act.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // delete on the camera
        check(act, f, "B1.MOV");
        f.getView().findViewById(IdRes.ACTION_DELETE).performClick();
        confirm();
        // Waits for the item to leave the adapter. The server's folder must also have lost the
        // file, proving the delete reached the camera.
        await(() -> a.getPureItemSize() == 2);
        assertFalse(new File(root, "Normal/B1.MOV").exists());
        assertTrue(camera.requests.stream().anyMatch(r -> r.contains("action=del")));
    }

    @Test
    public void playerDownloadsACameraVideoAndGoesOnWithTheLocalCopy() throws Exception {
        byte[] bytes = clip(new File(root, "Normal/C1.MOV"), "2024-01-03 08:00");
        MediaListActivity act = open(false);
        MediaListFragment f = list(act);
        MediaListFragment.MediaItemAdapter a = adapter(f);
        // After the header, row 1 is the single clip.
        await(() -> a.getPureItemSize() == 1);
        MediaItem item = a.getItem(1);
        f.onItemClick(item, 1);
        Intent play = shadowOf(act).getNextStartedActivityForResult().intent;
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, play).setup().get();
        player.clickMore(player.findViewById(IdRes.top_bar));
        ListView menu = ShadowDialog.getLatestDialog().findViewById(IdRes.popup_list_view);
        // Before the download, the first item of the player's menu has id 3, which the next call
        // clicks to download.
        assertEquals(3, menu.getAdapter().getItemId(0));
        MediaViewerTest.menu(menu, 3);
        File saved = new File(MediaConfig.getInstance().getVideoPath() + item.time + "_tima_C1.MOV");
        await(() -> saved.exists() && !ShadowDialog.getLatestDialog().isShowing());
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        player.clickMore(player.findViewById(IdRes.top_bar));
        menu = ShadowDialog.getLatestDialog().findViewById(IdRes.popup_list_view);
        // Once the local copy exists, the first item of the menu has id 0 instead.
        assertEquals(0, menu.getAdapter().getItemId(0));
        // Id 4 deletes. After confirmation, the camera's copy must go, and the del request must
        // name C1.MOV.
        MediaViewerTest.menu(menu, 4);
        confirm();
        await(() -> !new File(root, "Normal/C1.MOV").exists());
        assertTrue(camera.requests.stream().anyMatch(r -> r.contains("action=del") && r.contains("C1.MOV")));
    }

    @Test
    public void cancelStopsADownloadAndKeepsItsPart() throws Exception {
        clip(new File(root, "Normal/D1.MOV"), "2024-01-04 08:00");
        MediaListActivity act = open(false);
        MediaListFragment f = list(act);
        MediaListFragment.MediaItemAdapter a = adapter(f);
        await(() -> a.getPureItemSize() == 1);
        File part = new File(MediaConfig.getInstance().getVideoPath() + "D1.MOV.tmp");
        // a link that stalls after the first 1000 bytes of the file
        try (ServerSocket link = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Bounds accept to 15 s, so a download that never connects fails the test instead of
            // hanging.
            link.setSoTimeout(15000);
            a.getItem(1).url = a.getItem(1).url.replace(DeviceKit.deviceIP.replaceAll(".*:", ":"), ":" + link.getLocalPort());
            check(act, f, "D1.MOV");
            f.getView().findViewById(IdRes.ACTION_DOWNLOAD).performClick();
            Socket s = link.accept();
            // Announces 40000 bytes but sends 1000 and then nothing, leaving the download waiting
            // mid-file.
            s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 40000\r\n\r\n" + "x".repeat(1000)).getBytes());
            await(() -> part.length() == 1000);
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.findViewById(IdRes.dialog_progress_cancel).performClick();
            await(() -> !progress.isShowing());
            // The socket stays open until after cancel, so it is the stall that cancel interrupts,
            // not an early end of stream.
            s.close();
        }
        assertEquals(1000, part.length()); // kept, not renamed or deleted
    }

    @Test
    public void aDeleteThatEndsAfterTheAlbumClosedStillTakesTheFileOut() throws Exception {
        clip(new File(root, "Normal/E1.MOV"), "2024-01-06 08:00");
        ActivityController<MediaListActivity> screen = Robolectric.buildActivity(MediaListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MediaListActivity.class).putExtra("local_mode", false)).setup();
        MediaListFragment f = list(screen.get());
        MediaListFragment.MediaItemAdapter a = adapter(f);
        await(() -> a.getPureItemSize() == 1);
        // a camera that answers the delete only once the album has closed
        try (ServerSocket link = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            link.setSoTimeout(15000);
            // Sends every camera request to this socket. It accepts the delete but answers nothing
            // until the screen is gone.
            DeviceKit.deviceIP = InetAddress.getLoopbackAddress().getHostAddress() + ":" + link.getLocalPort();
            check(screen.get(), f, "E1.MOV");
            f.getView().findViewById(IdRes.ACTION_DELETE).performClick();
            confirm();
            Socket s = link.accept();
            shadowOf(Looper.getMainLooper()).idle();
            // Destroys the album while the delete is still waiting for its reply.
            screen.pause().stop().destroy();
            // The body is five bytes: "0", newline, "OK", newline. The test expects this reply to
            // count as a successful delete.
            s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\n0\nOK\n".getBytes());
            // The adapter, still referenced after the screen is destroyed, must drop the item once
            // the late reply arrives.
            await(() -> a.getPureItemSize() == 0);
            s.close();
        }
    }

    @Test
    public void photoViewerDownloadsAndDeletesACameraPhoto() throws Exception {
        byte[] jpg = clip(new File(root, "Photo/P1.JPG"), "2024-01-05 08:00");
        MediaListActivity act = Robolectric.buildActivity(MediaListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MediaListActivity.class).putExtra("local_mode", false).putExtra("goto_page", 1)).setup().get();
        MediaListFragment f = list(act, MediaConfig.getInstance().getPhotoTabIdx());
        // the current tab looks it
        ViewGroup tabs = (ViewGroup) ((ViewGroup) act.findViewById(IdRes.media_tab)).getChildAt(0);
        TextView photos = (TextView) tabs.getChildAt(MediaConfig.getInstance().getPhotoTabIdx());
        assertTrue(photos.isSelected());
        // The selected tab's text colour must differ from the first tab's.
        assertNotEquals(((TextView) tabs.getChildAt(0)).getCurrentTextColor(), photos.getCurrentTextColor());
        MediaListFragment.MediaItemAdapter a = adapter(f);
        await(() -> a.getPureItemSize() == 1);
        MediaItem item = a.getItem(1);
        f.onItemClick(item, 1);
        PlayPhotoActivity viewer = Robolectric.buildActivity(PlayPhotoActivity.class,
                shadowOf(act).getNextStartedActivityForResult().intent).setup().get();
        // In the photo viewer's menu, id 1 downloads and id 2 deletes.
        MediaViewerTest.photoMenu(viewer, 1);
        File saved = new File(MediaConfig.getInstance().getPhotoPath() + item.time + "_tima_P1.JPG");
        await(() -> saved.exists() && !ShadowDialog.getLatestDialog().isShowing());
        assertArrayEquals(jpg, Files.readAllBytes(saved.toPath()));
        MediaViewerTest.photoMenu(viewer, 2);
        confirm();
        await(() -> !new File(root, "Photo/P1.JPG").exists());
        // After the camera file is gone, the newest dialog still shows the deleting message.
        assertEquals(viewer.getString(StringRes.alert_msg_deleteing),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(IdRes.dialog_message)).getText().toString());
    }

    @Test
    public void startAfterEndIsRefused() throws Exception {
        // Start is 23 × 3600000 ms after the day's midnight and end is 3600000 ms after it, so
        // start falls after end. Filtering must then refuse and leave the screen open.
        long day = new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-02").getTime();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimeFilterActivity.class)
                .putStringArrayListExtra("times", new java.util.ArrayList<>(Arrays.asList(String.valueOf(day))))
                .putExtra("start", day + 23 * 3600_000L).putExtra("end", day + 3600_000L);
        TimeFilterActivity filter = Robolectric.buildActivity(TimeFilterActivity.class, intent).setup().get();
        filter.clickFilter(null);
        assertFalse(filter.isFinishing());
    }

    @Test
    public void localAlbumListsDownloadsAndDeletesThem() throws Exception {
        String videos = MediaConfig.getInstance().getVideoPath();
        // The local album reads the leading digits as the time and the rest after "_tima_" as the
        // name. G's larger number makes it the newer file, so it comes first.
        File kept = new File(videos + "1704103200000_tima_K.MOV");
        File gone = new File(videos + "1704189600000_tima_G.MOV");
        clip(kept, "2024-01-01 10:00");
        clip(gone, "2024-01-02 10:00");
        MediaListActivity act = open(true);
        MediaListFragment f = list(act);
        MediaListFragment.MediaItemAdapter a = adapter(f);
        await(() -> a.getPureItemSize() == 2);
        // Row 1 is G, the newer file, right after its day header.
        assertEquals("G.MOV", a.getItem(1).name);
        check(act, f, "G.MOV");
        f.getView().findViewById(IdRes.ACTION_DELETE).performClick();
        confirm();
        await(() -> a.getPureItemSize() == 1);
        assertFalse(gone.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void thumbnailIsAFrameFfmpegTakesAndCaches() throws Exception {
        File video = tmp.newFile("clip.mp4");
        // Writes a one-second 320x240 test-pattern video; this needs an ffmpeg executable on the
        // host's PATH.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:duration=1",
                "-pix_fmt", "yuv420p", video.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        String[] out = new String[1];
        // The one-slot array carries the cache path out of the lambda. The test waits for the
        // thread to end before reading it.
        Thread t = new Thread(() -> out[0] = ThumbnailRequest.fromContext(RuntimeEnvironment.getApplication())
                .load(video.getPath()).getOrCreateCachePath());
        t.start();
        await(() -> !t.isAlive());
        byte[] jpg = Files.readAllBytes(new File(out[0]).toPath());
        assertEquals((byte) 0xFF, jpg[0]);
        assertEquals((byte) 0xD8, jpg[1]);
        // Thumbnails land in a folder named flide_cache.
        assertEquals("flide_cache", new File(out[0]).getParentFile().getName());
        // A second request for the same video must find the same cached path.
        assertEquals(out[0], ThumbnailRequest.fromContext(RuntimeEnvironment.getApplication()).load(video.getPath()).findCachedPath());
    }

    @Test
    public void thumbnailKeepsASecureAddressAndTheAspectOfOneGivenSide() {
        ThumbnailRequest r = ThumbnailRequest.fromContext(RuntimeEnvironment.getApplication()).load("https://cam/v.MOV?w=160");
        assertEquals("https://cam/v.MOV?w=160", r.key.path);
        // The https address with its query is kept whole as the key. A width of 160 becomes
        // scale=160:-1, and the -1 lets ffmpeg keep the aspect ratio.
        assertTrue(Arrays.asList(r.buildCommand(r.key.path, "out.jpg")).contains("scale=160:-1"));
    }

    @Test
    public void cellThumbnailsSkipACellReboundMeanwhileAndEndWithTheList() {
        ActivityController<MediaListActivity> controller = Robolectric.buildActivity(MediaListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MediaListActivity.class).putExtra("local_mode", true)).setup();
        MediaListActivity act = controller.get();
        MediaListFragment f = list(act);
        ImageView cell = new ImageView(act);
        // Counts the messages this handler has dispatched, so the test can wait for each result to
        // be posted.
        int[] posted = {0};
        // by the time a result runs, the cell shows another item
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void dispatchMessage(Message msg) {
                // Before each posted result runs, the cell is retagged with another URI and
                // cleared. A result that checks the tag must therefore leave the image empty.
                cell.setTag(IdRes.TAG_URI, "other");
                cell.setImageDrawable(null);
                posted[0]++;
                super.dispatchMessage(msg);
            }
        };
        // The video thumbnail and, below, the image load both post their results through this
        // handler.
        GlideHelper.addFlide(f, cell, "/none/A.MOV", handler);
        await(() -> posted[0] == 1);
        assertNull(cell.getDrawable());
        GlideHelper.doAddGlide(new GlideHelper.Data(f, cell, "/none/B.JPG"), handler);
        await(() -> posted[0] == 2);
        assertNull(cell.getDrawable());
        // a Glide load that fails after the list has closed
        act.finish();
        // Starts a load for a missing file after finish. Destroying the controller while that load
        // is pending must not throw.
        GlideHelper.doAddGlide(new GlideHelper.Data(f, cell, "/none/C.JPG"), handler);
        controller.destroy();
    }
}
