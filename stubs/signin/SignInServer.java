// Stand-in for the device-profile sign-in service (getProfileV3): takes the POSTed profile JSON
// on loopback, keeps it, and answers with a JSON reply.
package signin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SignInServer {
    private HttpServer server;
    /** Bodies of the POSTs received, in order. */
    public final List<String> posts = Collections.synchronizedList(new ArrayList<>());

    /** Port 0 picks a free one; returns the URL to post to. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            posts.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "{\"code\":0,\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/sc/mg/getProfileV3";
    }

    public void stop() {
        server.stop(0);
    }
}
