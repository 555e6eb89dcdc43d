/*
 * Starts a camera server on a free loopback port and makes Robolectric's Wi-Fi and connectivity
 * services report a connected camera network, so app code under test reaches the server through
 * the gateway address. A test creates one fixture per case and may call connect(). It uses await()
 * to let background work and main-looper tasks finish. It must call close() so the next fixture
 * starts with no open session and no stale port property.
 */
package camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.quarero.app.common.helper.DrHelper;
import com.quarero.app.common.helper.SignInManager;
import com.quarero.app.mstar.helper.PluginHelper;
import com.quarero.app.mstar.MstarLauncher;
import com.quarero.app.mstar.device.DeviceKit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.media.DateTimeUtils;
import app.media.WiFiUtils;

/** The phone on the camera's Wi-Fi: the camera stand-in on loopback, the DHCP gateway 127.0.0.1. */
public final class CameraFixture {
    public final File folder;
    public final CameraServer camera;

    public CameraFixture() throws IOException {
        this(true);
    }

    /** Without boot, MainActivity boots the app as it does at a start. */
    public CameraFixture(boolean boot) throws IOException {
        folder = Files.createTempDirectory("camera").toFile();
        camera = new CameraServer(folder, "8339-1.0");
        // Port 0 lets the system pick a free port. The chosen port is published as dr.camera.port,
        // which tests read back to build expected URLs and may overwrite to point at a closed
        // port.
        System.setProperty("dr.camera.port", String.valueOf(camera.start(0)));
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("CARDV_1234");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 2}));
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo stores IPv4 addresses as little-endian ints, so the low byte 0x7F comes first:
        // 127, 0, 0, 1.
        dhcp.gateway = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
        NetworkInfo wifiNetwork = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifiNetwork);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiNetwork);
        // Static fields outlive a single test in the same JVM, and resetting them keeps one test's
        // values out of the next.
        DateTimeUtils.lastClickTime = 0;
        WiFiUtils.instance = null;
        if (boot) {
            MstarLauncher.boot();
        }
    }

    /** Runs the main looper until done, or fails after 15 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs the tasks already posted to the main thread, and the sleep gives worker
            // threads time to post more. The final idle, after done turns true, runs anything
            // posted at that moment.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connects through DrHelper and waits until DeviceKit's probes have ended. */
    public void connect() {
        DrHelper.get().connect();
        await(() -> !DeviceKit.isConnecting());
    }

    /** The text of the latest toast (the app's toasts carry it in their own view). */
    public static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    public void close() {
        // Ends the session and the app-side helpers first and runs the tasks they posted. Only
        // then does it stop the server and clear the port property for the next fixture.
        DeviceKit.disConnect();
        SignInManager.unInit();
        PluginHelper.release();
        shadowOf(Looper.getMainLooper()).idle();
        camera.stop();
        System.clearProperty("dr.camera.port");
    }
}
