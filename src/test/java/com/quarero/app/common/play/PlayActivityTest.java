/*
 * Drives PlayActivity under Robolectric against the CameraFixture's camera and checks what the
 * screen and the camera show after each tap. setUp connects the fixture and starts the activity.
 * It then waits until the camera records and the record button reads stop, so every test starts
 * recording and outside live view. Taps go through click, which clears DateTimeUtils.lastClickTime
 * first. Asynchronous results are polled with CameraFixture.await, and tearDown closes the fixture
 * so no connection carries into the next test.
 */
package com.quarero.app.common.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.app.common.helper.DrHelper;
import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.mstar.device.DeviceKit;
import com.quarero.app.mstar.eyes.setting.activity.SettingsActivity;
import com.quarero.lib.ijkplayer.IjkVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import app.media.DateTimeUtils;
import camera.CameraFixture;
import res.IdRes;
import res.StringRes;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    private CameraFixture fixture;
    private PlayActivity play;

    /** Connected; entering live view turns the camera's recording on. */
    @Before
    public void setUp() throws Exception {
        fixture = new CameraFixture();
        fixture.connect();
        play = Robolectric.setupActivity(PlayActivity.class);
        CameraFixture.await(() -> fixture.camera.recording && play.getString(StringRes.stop_recording)
                .equals(((TextView) play.findViewById(IdRes.record_trigger)).getText().toString()));
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    /**
     * Zeroing lastClickTime before each tap keeps a click check based on that time from dropping
     * taps that the tests issue back to back.
     */
    private void click(int id) {
        DateTimeUtils.lastClickTime = 0;
        play.findViewById(id).performClick();
    }

    private void startPreview() {
        click(IdRes.pre_live);
        // the engine takes the stream on its own thread
        CameraFixture.await(() -> DrHelper.get().isPlaying() && ((IjkVideoView) play.findViewById(IdRes.ijk_video_view)).isPlaying());
        // Once the stream plays, the live-view button is hidden; the give-up test checks that it
        // is shown again.
        assertEquals(View.GONE, play.findViewById(IdRes.pre_live).getVisibility());
    }

    @Test
    public void photoOnlyWhilePreviewing() {
        // Before live view the photo request is refused with a toast; after it, one file lands in
        // the Photo directory of the fixture folder.
        click(IdRes.take_photo);
        CameraFixture.await(() -> "Start preview first".equals(CameraFixture.toast()));

        startPreview();
        click(IdRes.take_photo);
        CameraFixture.await(() -> play.getString(StringRes.take_photo_success).equals(CameraFixture.toast()));
        assertEquals(1, new File(fixture.folder, "Photo").list().length);
    }

    @Test
    public void previewGivesUpAfterRetriesWhenTheStreamIsGone() {
        fixture.camera.stop();
        click(IdRes.pre_live);
        // With the camera stopped there is no stream. Each poll advances the main looper by a
        // second so that retry delays scheduled there elapse. The retry error toast comes once the
        // retries run out, and then the live-view button is visible again.
        CameraFixture.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return play.getString(StringRes.live_retry_error).equals(CameraFixture.toast());
        });
        assertEquals(View.VISIBLE, play.findViewById(IdRes.pre_live).getVisibility());
    }

    @Test
    public void recordToggleBlinksAndSettingsWaitForStandby() {
        assertEquals(View.VISIBLE, play.findViewById(IdRes.record_flag).getVisibility());
        // A non-null animation on the flag is the blink shown while recording.
        assertTrue(play.findViewById(IdRes.record_flag).getAnimation() != null);
        assertEquals(play.getString(StringRes.stop_recording), ((Button) play.findViewById(IdRes.record_trigger)).getText().toString());
        // Settings are refused while recording: a toast appears and no activity is started.
        play.clickSettings(null);
        assertEquals(play.getString(StringRes.cannot_enter_now), CameraFixture.toast());
        assertNull(shadowOf(play).getNextStartedActivity());

        // Stopping recording flips the button to start and hides the flag. After that, live view
        // is refused but settings open.
        click(IdRes.record_trigger);
        CameraFixture.await(() -> !fixture.camera.recording && !DeviceKit.isRecording()
                && play.getString(StringRes.start_recording).equals(((TextView) play.findViewById(IdRes.record_trigger)).getText().toString()));
        assertEquals(View.INVISIBLE, play.findViewById(IdRes.record_flag).getVisibility());
        click(IdRes.pre_live);
        assertEquals(play.getString(StringRes.live_view_need_recording), CameraFixture.toast());
        assertEquals(View.VISIBLE, play.findViewById(IdRes.pre_live).getVisibility());
        play.clickSettings(null);
        CameraFixture.await(() -> shadowOf(play).peekNextStartedActivity() != null);
        assertEquals(SettingsActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());

        click(IdRes.dr_gallery);
        Intent album = shadowOf(play).getNextStartedActivity();
        assertEquals(MediaListActivity.class.getName(), album.getComponent().getClassName());
        // Each getBooleanExtra default is the opposite of the expected value, so each assertion
        // proves the extra was set: the gallery passes LOCAL_MODE false and the local list passes
        // true.
        assertFalse(album.getBooleanExtra(DrHelper.LOCAL_MODE, true));
        click(IdRes.local_media_list);
        assertTrue(shadowOf(play).getNextStartedActivity().getBooleanExtra(DrHelper.LOCAL_MODE, false));
    }

    @Test
    public void switchCameraFullscreenAndNotices() {
        startPreview();
        click(IdRes.switch_camera);
        // The switch is done once DeviceKit reports the rear camera. The fixture camera must
        // agree, and the stream must play again before the success toast is checked.
        CameraFixture.await(() -> "rear".equals(DeviceKit.camId));
        assertEquals("rear", fixture.camera.camId);
        CameraFixture.await(() -> DrHelper.get().isPlaying());
        assertEquals(play.getString(StringRes.switch_camera_success), CameraFixture.toast());

        click(IdRes.fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, play.getRequestedOrientation());

        // A notify broadcast puts its notify_msg text into the message view of a dialog.
        LocalBroadcastManager.getInstance(play).sendBroadcast(new Intent(DrHelper.ACTION_DR_NOTIFY).putExtra("notify_msg", "SD card full"));
        CameraFixture.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("SD card full", ((TextView) ShadowDialog.getLatestDialog().findViewById(IdRes.dialog_message)).getText().toString());
    }

    @Test
    public void backConfirmsThenRecordsAndDisconnects() {
        // Recording is stopped first, so confirming the back dialog with its positive button must
        // turn recording back on at the camera and leave DeviceKit disconnected.
        click(IdRes.record_trigger);
        CameraFixture.await(() -> !DeviceKit.isRecording());

        play.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(IdRes.dialog_positive).performClick();
        CameraFixture.await(play::isFinishing);
        assertTrue(fixture.camera.recording);
        assertTrue(DeviceKit.isDisconnected());
    }
}
