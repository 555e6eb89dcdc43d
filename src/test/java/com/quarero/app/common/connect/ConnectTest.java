/*
 * Drives the connection screens under Robolectric against a fresh CameraFixture for each test,
 * built before each case and closed after it. One test follows the path from ConnectActivity
 * through ConnectingActivity's probe to PlayActivity. Others cover the failure path that offers a
 * retry and a copyable log, and a Wi-Fi drop followed by a new session. The rest check
 * ConnectAdvanceActivity's network list for location state, ordering, duplicates and password
 * length. Each screen is built from the intent the previous screen started, and
 * CameraFixture.await waits out the probes that run off the main thread.
 */
package com.quarero.app.common.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quarero.app.common.helper.DRApplication;
import com.quarero.app.common.helper.DrHelper;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.mstar.device.DeviceKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import camera.CameraFixture;
import prefs.PluginPreferences;
import res.IdRes;
import res.StringRes;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private CameraFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new CameraFixture();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void connectProbesTheCameraAndOpensLiveView() {
        ConnectActivity connect = Robolectric.setupActivity(ConnectActivity.class);
        assertEquals("CARDV_1234", ((TextView) connect.findViewById(IdRes.ssid)).getText().toString());
        connect.clickConnect(null);
        // ConnectActivity starts ConnectingActivity for a result. The next screen is built from
        // that intent, which is later handed back with RESULT_OK.
        Intent toConnecting = shadowOf(connect).getNextStartedActivityForResult().intent;
        ConnectingActivity connecting = Robolectric.buildActivity(ConnectingActivity.class, toConnecting).setup().get();
        CameraFixture.await(connecting::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(connecting).getResultCode());
        assertTrue(DeviceKit.isConnected());
        // The host is the DHCP gateway set by the fixture, and the port is the one the camera
        // server got.
        assertEquals("rtsp://127.0.0.1:" + System.getProperty("dr.camera.port") + "/liveRTSP/av1", DeviceKit.getLiveStreamURL());
        assertEquals("front", DeviceKit.camId);
        assertEquals("CARDV_1234", DeviceKit.settings.ssid);
        // The camera server's time field must have four digits, then five groups of a dollar sign
        // and two digits, as in 1234$56$78$90$12$34.
        assertTrue(fixture.camera.time.matches("\\d{4}(\\$\\d\\d){5}"));
        shadowOf(connect).receiveResult(toConnecting, Activity.RESULT_OK, null);
        assertEquals(PlayActivity.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedProbeShowsRetryAndTheLogThatCopies() throws Exception {
        // Binding port 0 finds a free port, and closing the socket at the end of the block leaves
        // nothing listening there, so the probe's connection fails.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("dr.camera.port", String.valueOf(free.getLocalPort()));
        }
        ConnectingActivity connecting = Robolectric.setupActivity(ConnectingActivity.class);
        CameraFixture.await(() -> connecting.findViewById(IdRes.retry).getVisibility() == View.VISIBLE);
        assertTrue(DeviceKit.isDisconnected());
        assertEquals(View.VISIBLE, connecting.findViewById(IdRes.log_link).getVisibility());

        connecting.clickLog(null);
        ConnectionLogActivity log = Robolectric.buildActivity(ConnectionLogActivity.class,
                shadowOf(connecting).getNextStartedActivity()).setup().get();
        String shown = ((TextView) log.findViewById(IdRes.connect_log_text)).getText().toString();
        assertTrue(shown.contains(log.getString(StringRes.diagnose_tip_check_fail)));
        log.clickCopy(null);
        String copied = ((ClipboardManager) log.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The copy holds the connection log followed directly by the result log, with no separator
        // between them.
        assertEquals(shown + ((TextView) log.findViewById(IdRes.result_log_text)).getText(), copied);
    }

    @Test
    public void aDropBeforeTheSessionEndedLeavesTheNextSession() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo camera = wifi.getConnectionInfo();
        fixture.connect();
        assertTrue(DeviceKit.isConnected());

        // Wi-Fi drops, the user ends the session, and connects again within the 10 s grace
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        String dropped = RuntimeEnvironment.getApplication().getString(StringRes.diagnose_tip_wifi_connectivity_changed_no);
        // An empty WifiInfo reports no network. Waiting for the drop message in the connect log
        // makes sure the app noticed the drop before the session is ended.
        CameraFixture.await(() -> DrHelper.getConnectLog().contains(dropped));
        DeviceKit.disConnect();
        shadowOf(wifi).setConnectionInfo(camera);
        fixture.connect();
        assertTrue(DeviceKit.isConnected());
        // Advancing ten seconds lets any delayed task left over from the drop run, and the session
        // started after the drop must survive it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(DeviceKit.isConnected());
    }

    @Test
    public void advancedListShowsLocationOffAfterResume() {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are switched off before the activity is set up, so the checks made while
        // it is created and resumed already see location off.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ConnectAdvanceActivity advance = Robolectric.setupActivity(ConnectAdvanceActivity.class);
        TextView message = advance.findViewById(IdRes.wifi_msg);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(advance.getString(StringRes.location_off), message.getText().toString());
    }

    @Test
    public void advancedListKeepsTheStrongestPerNameAndAsksForAPasswordOfEight() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Five results: the camera's name twice, at -75 and -45, a secured Home, an open Cafe, and
        // a nameless open network that is the strongest at -30.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>(Arrays.asList(
                scan("Home", -80, "[WPA2-PSK-CCMP][ESS]"), scan("CARDV_1234", -75, "[WPA2-PSK-CCMP][ESS]"),
                scan("Cafe", -50, "[ESS]"), scan("CARDV_1234", -45, "[WPA2-PSK-CCMP][ESS]"), scan("", -30, "[ESS]"))));
        ConnectAdvanceActivity advance = Robolectric.setupActivity(ConnectAdvanceActivity.class);
        ListView list = advance.findViewById(IdRes.wifi_list);
        CameraFixture.await(() -> list.getAdapter().getCount() > 0);

        // connected first, then by signal; one row per name, none without a name
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((ConnectAdvanceActivity.XScanResult) list.getAdapter().getItem(i)).result.SSID);
        }
        // Traced: CARDV_1234 leads because it is the SSID the fixture reports as connected, and
        // Cafe at -50 beats Home at -80. The -75 duplicate and the nameless -30 entry are gone.
        assertEquals(Arrays.asList("CARDV_1234", "Cafe", "Home"), names);
        ConnectAdvanceActivity.XScanResult camera = (ConnectAdvanceActivity.XScanResult) list.getAdapter().getItem(0);
        // The camera row that remains comes from its -45 scan, the stronger of the two.
        assertEquals(-45, camera.result.level);
        // securityStr is derived from capabilities, where [WPA2-PSK-CCMP][ESS] yields PSK.
        assertEquals("PSK", camera.securityStr);
        // The camera's row shows item_guess_dvr, while Home's row keeps its space with INVISIBLE.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(IdRes.item_guess_dvr).getVisibility());
        assertEquals(View.INVISIBLE, list.getAdapter().getView(2, null, list).findViewById(IdRes.item_guess_dvr).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Copies the callbacks registered so far, so the one added by joining can be found by
        // difference.
        List<ConnectivityManager.NetworkCallback> before = new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
        // Position 2 is Home, a PSK network, so the click opens the password dialog.
        list.performItemClick(list, 2, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(IdRes.dialog_password)).setText("1234567");
        // Seven characters are refused with a toast and the dialog stays open. Eight are accepted
        // and close it.
        dialog.findViewById(IdRes.btn_right).performClick();
        assertEquals(advance.getString(StringRes.password_too_short), CameraFixture.toast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(IdRes.dialog_password)).setText("12345678");
        dialog.findViewById(IdRes.btn_right).performClick();
        assertFalse(dialog.isShowing());

        // the join request comes back available: the credentials are kept where the screen reads them
        List<ConnectivityManager.NetworkCallback> added = new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
        added.removeAll(before);
        assertEquals(1, added.size());
        // Calling onAvailable directly plays the system's part in reporting the joined network.
        added.get(0).onAvailable(ShadowNetwork.newInstance(7));
        assertEquals("Home", PluginPreferences.of(DRApplication.code()).getString("wifi_ssid"));
        assertEquals("12345678", PluginPreferences.of(DRApplication.code()).getString("wifi_psw"));

        advance.clickConnect(null);
        assertEquals(ConnectingActivity.class.getName(), shadowOf(advance).getNextStartedActivity().getComponent().getClassName());
    }

    private static ScanResult scan(String ssid, int level, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // 50 - level gives each level its own last BSSID part: -80 gives 130 and -45 gives 95, so
        // the two camera scans share a name but differ in BSSID.
        result.BSSID = "00:11:22:33:44:" + (50 - level);
        result.level = level;
        result.capabilities = capabilities;
        return result;
    }
}
