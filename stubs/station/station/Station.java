// Stand-in for the station's site, the on-demand catalog server and the iTunes search API,
// run on loopback by the tests and the start. This class is the entry point: start, control, count.
package station;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Station {
    private Station() {
    }

    /**
     * Starts the server and installs the https routing once per JVM; returns the port. The guard
     * is a system property because Robolectric may load this class in several class loaders.
     */
    public static int start() {
        synchronized (System.getProperties()) {
            String known = System.getProperty("station.port");
            if (known != null) {
                return Integer.parseInt(known);
            }
            try {
                System.setProperty("java.awt.headless", "true");
                int port = StationServer.launch(Path.of(System.getProperty("station.data", "stubs/station/data")));
                Routing.install(base(port));
                System.setProperty("station.port", String.valueOf(port));
                return port;
            } catch (Exception e) {
                throw new RuntimeException("station stand-in did not start", e);
            }
        }
    }

    /** Sends one control command (next, reset, site-down, version=CODE:NAME, ...) to the server. */
    public static void control(String command) {
        call("/control/" + URLEncoder.encode(command, StandardCharsets.UTF_8).replace("+", "%20"));
    }

    /** How many requests the server has seen whose path (after the host) starts with path. */
    public static int count(String path) {
        return Integer.parseInt(call("/control/count?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8)).trim());
    }

    static String base(int port) {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
    }

    private static String call(String pathAndQuery) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base(start()) + pathAndQuery).openConnection(Proxy.NO_PROXY);
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            c.disconnect();
            if (code != 200) {
                throw new RuntimeException("station control " + pathAndQuery + " answered " + code + " " + body);
            }
            return body;
        } catch (IOException e) {
            throw new RuntimeException("station control " + pathAndQuery + " failed", e);
        }
    }
}
