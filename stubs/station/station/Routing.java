// Stand-in for the station's site, the on-demand catalog server and the iTunes search API,
// run on loopback by the tests and the start. This part sends their https URLs to the loopback server.
package station;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

final class Routing extends URLStreamHandler implements URLStreamHandlerFactory {
    static final Set<String> HOSTS = Set.of("radio-station.example", "audio-catalog.example", "itunes.apple.com");

    /** Made before the factory is installed, so URLs built on it keep the JDK's own https handler. */
    private final URL jdkHttps;
    private final String base;

    private Routing(URL jdkHttps, String base) {
        this.jdkHttps = jdkHttps;
        this.base = base;
    }

    static void install(String base) throws IOException {
        URL.setURLStreamHandlerFactory(new Routing(new URL("https://localhost/"), base));
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return "https".equalsIgnoreCase(protocol) ? this : null;
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return openConnection(u, null);
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
        String host = u.getHost().toLowerCase(Locale.ROOT);
        if (!HOSTS.contains(host)) {
            URL real = new URL(jdkHttps, u.toExternalForm());
            return proxy == null ? real.openConnection() : real.openConnection(proxy);
        }
        String query = u.getQuery();
        return new URL(base + "/" + host + ascii(u.getPath()) + (query == null ? "" : "?" + ascii(query)))
                .openConnection(Proxy.NO_PROXY);
    }

    /** No DNS look-ups for URL.equals/hashCode. */
    @Override
    protected InetAddress getHostAddress(URL u) {
        return null;
    }

    /** Percent-encodes spaces and non-ASCII characters left raw in the URL. */
    private static String ascii(String s) {
        StringBuilder b = new StringBuilder();
        for (byte c : s.getBytes(StandardCharsets.UTF_8)) {
            if (c > 32 && c < 127) {
                b.append((char) c);
            } else {
                b.append(String.format("%%%02X", c & 0xff));
            }
        }
        return b.toString();
    }
}
