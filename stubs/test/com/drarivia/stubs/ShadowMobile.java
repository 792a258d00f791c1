// Stand-in for the VPN core behind com.drarivia.mobile (a native library built from Go, not in this
// repo): a Robolectric shadow of Mobile, named in src/test/resources/robolectric.properties. It
// serves the control API's GET /v1/status on loopback and keeps the connection that the app drives.
// There is no VPN server here: a connect succeeds at once, unless a test's own call says otherwise.
package com.drarivia.stubs;

import com.drarivia.mobile.ConnectionAttempt;
import com.drarivia.mobile.Mobile;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Mobile.class)
public class ShadowMobile {
    private static HttpServer server;
    private static String dataDir;
    private static String disconnectReason = "";
    private static String connectFailure;
    private static boolean connected;
    private static long tunFd = -1;

    @Implementation
    protected static synchronized String startDaemon(String dir) throws IOException {
        dataDir = dir;
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/v1/status", exchange -> {
                byte[] body = ("{\"disconnect_reason\":" + JSONObject.quote(disconnectReason()) + "}")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Implementation
    protected static ConnectionAttempt newConnectionAttempt() {
        return new ConnectionAttempt();
    }

    /** What ConnectionAttempt.connect does once it was not cancelled. */
    static synchronized void bringUp() throws Exception {
        String failure = connectFailure;
        connectFailure = null;
        if (failure != null) throw new Exception(failure);
        disconnectReason = "";
        connected = true;
    }

    @Implementation
    protected static synchronized void attachTunFD(long fd) throws Exception {
        if (!connected) throw new Exception("not connected");
        tunFd = fd;
    }

    @Implementation
    protected static synchronized void disconnect() {
        connected = false;
        if (tunFd >= 0) ShadowVpnServiceBuilder.release(tunFd);
        tunFd = -1;
    }

    private static synchronized String disconnectReason() {
        return disconnectReason;
    }

    // What tests set and read.

    public static synchronized String dataDir() {
        return dataDir;
    }

    public static synchronized long tunFd() {
        return tunFd;
    }

    /** The reason /v1/status gives until the next connection starts. */
    public static synchronized void setDisconnectReason(String reason) {
        disconnectReason = reason;
    }

    /** Makes the next connect fail with this message. */
    public static synchronized void failNextConnect(String message) {
        connectFailure = message;
    }

    public static synchronized void reset() {
        disconnectReason = "";
        connectFailure = null;
        connected = false;
        tunFd = -1;
    }
}
