/*
 * Checks that a connectivity broadcast makes the app post its device profile to a local HTTP
 * server exactly once, and that the network receiver is then unregistered. The sign-in URL
 * property is pointed at that server before the broadcast. The test then waits on the server's
 * recorded posts. The finally block closes the fixture, stops the server and clears the property,
 * so later tests in the same JVM do not inherit the URL.
 */
package com.quarero.app.common.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.quarero.app.common.connect.NetworkStateReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import camera.CameraFixture;
import signin.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInManagerTest {

    @Test
    public void aNetworkChangePostsTheProfileOnce() throws Exception {
        SignInServer service = new SignInServer();
        // start(0) binds any free port. The string it returns must be in this property before the
        // broadcast, because that is the address the post goes to.
        System.setProperty("dr.signin.url", service.start(0));
        CameraFixture fixture = new CameraFixture();
        try {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Polls instead of asserting at once, so a post that lands after sendBroadcast returns
            // is still counted.
            CameraFixture.await(() -> service.posts.size() == 1);
            JSONObject profile = new JSONObject(service.posts.get(0));
            assertEquals("com.quarero.dr.mstar.csj.en", profile.getString("packageName"));
            assertEquals("AIFF", profile.getString("icChip"));
            assertEquals("MOBILE", profile.getString("deviceType"));

            // released after the reply: the network watcher lets go and later changes post nothing
            CameraFixture.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                    .noneMatch(r -> r.broadcastReceiver instanceof NetworkStateReceiver));
            // A second connectivity change, sent after the receiver is gone, must not lead to
            // another post.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The empty await and the 300 ms sleep give a late second post time to reach the
            // server. Without them, a post arriving after the check below would go unseen.
            CameraFixture.await(() -> true);
            Thread.sleep(300);
            assertEquals(1, service.posts.size());
        } finally {
            fixture.close();
            service.stop();
            System.clearProperty("dr.signin.url");
        }
    }
}
