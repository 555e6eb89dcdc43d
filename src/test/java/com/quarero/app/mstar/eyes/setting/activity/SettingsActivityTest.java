/*
 * Exercises SettingsActivity against a connected CameraFixture and checks both the text shown and
 * the values the fixture's camera records. Each test opens the screen after connecting and taps
 * items through click, which clears DateTimeUtils.lastClickTime so that taps are not dropped.
 * Dialog replies are polled with CameraFixture.await because the camera answers asynchronously,
 * and tearDown closes the fixture.
 */
package com.quarero.app.mstar.eyes.setting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarero.app.mstar.device.DeviceKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.media.DateTimeUtils;
import camera.CameraFixture;
import res.IdRes;
import res.StringRes;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private CameraFixture fixture;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        fixture = new CameraFixture();
        fixture.connect();
        settings = Robolectric.setupActivity(SettingsActivity.class);
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    private void click(int id) {
        DateTimeUtils.lastClickTime = 0;
        settings.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCameraValuesAndAChoiceReachesTheCamera() {
        // The rows show the camera's settings as read when the screen opened.
        assertEquals("CARDV_1234", text(IdRes.tvWifiSSID));
        assertEquals("1080P", text(IdRes.tvVideo));
        assertEquals("1MIN", text(IdRes.tvRecordLoop));
        assertEquals("OFF", text(IdRes.tvGsensor));
        assertEquals("8339-1.0", text(IdRes.tvVersion));

        click(IdRes.itemVideoResolution);
        Dialog choices = ShadowDialog.getLatestDialog();
        // a tap, as a user chooses: RadioGroup.check(1) would also report option 0 and report 1 twice, three racing sets
        ((RadioGroup) choices.findViewById(IdRes.dialog_radio_group)).getChildAt(1).performClick();
        // Success means the row text, the VideoRes entry in the camera menu and the toast all
        // change, and the choice dialog closes.
        CameraFixture.await(() -> "720P".equals(text(IdRes.tvVideo)));
        assertEquals("720P", fixture.camera.menu.get("VideoRes"));
        assertFalse(choices.isShowing());
        assertEquals(settings.getString(StringRes.string_settings_success), CameraFixture.toast());
    }

    @Test
    public void wifiNameAndPasswordRulesThenReconnect() {
        click(IdRes.itemWifipwd);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(IdRes.dialog_input_edit)).setText("1234567");
        // Seven characters are refused with the invalid-password toast and the same dialog stays
        // open; eight characters are accepted.
        input.findViewById(IdRes.dialog_positive).performClick();
        assertEquals(settings.getString(StringRes.ERROR_PWD_INVALID), CameraFixture.toast());
        ((EditText) input.findViewById(IdRes.dialog_input_edit)).setText("12345678");
        input.findViewById(IdRes.dialog_positive).performClick();
        // Acceptance shows as the camera key changing, a new dialog replacing the input and the
        // success toast; that newer dialog is then dismissed.
        CameraFixture.await(() -> "12345678".equals(fixture.camera.key) && ShadowDialog.getLatestDialog() != input
                && settings.getString(StringRes.string_settings_success).equals(CameraFixture.toast()));
        ShadowDialog.getLatestDialog().dismiss();

        click(IdRes.itemWifiSSID);
        Dialog nameInput = ShadowDialog.getLatestDialog();
        EditText name = nameInput.findViewById(IdRes.dialog_input_edit);
        // The name dialog opens filled with the current SSID, and an empty name is refused with
        // its own toast.
        assertEquals("CARDV_1234", name.getText().toString());
        name.setText("");
        nameInput.findViewById(IdRes.dialog_positive).performClick();
        assertEquals(settings.getString(StringRes.EMPTY_NETWORK_NAME_TIP), CameraFixture.toast());
        name.setText("MYCAM");
        nameInput.findViewById(IdRes.dialog_positive).performClick();
        // the reconnect prompt follows the camera's reply (the loading dialog, without a title, comes first)
        CameraFixture.await(() -> ShadowDialog.getLatestDialog().findViewById(IdRes.dialog_title) != null && settings.getString(StringRes.string_reconnect)
                .equals(((TextView) ShadowDialog.getLatestDialog().findViewById(IdRes.dialog_title)).getText().toString()));
        assertEquals("MYCAM", fixture.camera.ssid);

        // the reconnect prompt: the camera restarts its Wi-Fi and the app lets it go
        ShadowDialog.getLatestDialog().findViewById(IdRes.dialog_positive).performClick();
        // Confirming the reconnect finishes the screen, leaves DeviceKit disconnected and sends
        // the camera the Net reset request.
        CameraFixture.await(settings::isFinishing);
        assertTrue(DeviceKit.isDisconnected());
        assertTrue(fixture.camera.requests.contains("/cgi-bin/Config.cgi?action=set&property=Net&value=reset"));
    }

    @Test
    public void syncTimeAndFormatReachTheCamera() throws Exception {
        // A file under Normal gives the format step something to delete.
        File video = new File(fixture.folder, "Normal/A.MOV");
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[16]);
        // Clearing the camera time lets assertNotNull prove that the sync set it.
        fixture.camera.time = null;
        // Each action ends with exactly one toast, so counts taken against this baseline tell when
        // each action has finished.
        int shown = ShadowToast.shownToastCount();
        click(IdRes.itemSyncTime);
        CameraFixture.await(() -> ShadowToast.shownToastCount() == shown + 1);
        assertNotNull(fixture.camera.time);

        click(IdRes.itemFormat);
        ShadowDialog.getLatestDialog().findViewById(IdRes.dialog_positive).performClick();
        CameraFixture.await(() -> ShadowToast.shownToastCount() == shown + 2);
        // Once confirmed in its dialog, format empties the card, so the file is gone.
        assertFalse(video.exists());
        assertEquals(settings.getString(StringRes.string_settings_success), CameraFixture.toast());
    }
}
