// Stand-in for the station's site, the on-demand catalog server and the iTunes search API,
// run on loopback by the tests and the start. This part is the HTTP server; all state lives here.
package station;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A loopback HTTP server whose first path segment names the host it imitates, with switches under
 * /control/ that tests flip. Its iTunes search differs from the public Search API in two ways. It
 * reads only the term and limit parameters and ignores others the public API honours, such as
 * media, entity and country. It also ranks the songs from songs.json only by how many words each
 * shares with the term, with Cyrillic spelled in Latin letters first.
 */
final class StationServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern IMAGE = Pattern.compile("/image/(\\d+)/(\\d+)x(\\d+)bb\\.png");
    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
    private static final String[] LATIN = "a b v g d e e zh z i y k l m n o p r s t u f kh ts ch sh shch - y - e yu ya".split(" ");

    private final JSONArray air;
    private final JSONArray songs;
    private final String catalog;
    private final JSONObject version0;
    private final Queue<String> seen = new ConcurrentLinkedQueue<>();
    private final Map<String, String> votes = new ConcurrentHashMap<>();
    private volatile int onAir;
    private volatile boolean welcomeMissing, siteDown, silent, catalogEmpty;
    private volatile JSONObject version;

    private StationServer(Path dir) throws Exception {
        air = new JSONArray(read(dir, "air.json"));
        songs = new JSONArray(read(dir, "songs.json"));
        catalog = read(dir, "catalog.json");
        version0 = new JSONObject(read(dir, "version.json"));
        version = version0;
    }

    static int launch(Path dir) throws Exception {
        StationServer s = new StationServer(dir);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (String host : Routing.HOSTS) {
            http.createContext("/" + host + "/", x -> s.serve(x, host));
        }
        http.createContext("/control/", s::control);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return http.getAddress().getPort();
    }

    /** A data file without its leading "//" comment lines. */
    private static String read(Path dir, String name) throws IOException {
        StringBuilder b = new StringBuilder();
        for (String line : Files.readAllLines(dir.resolve(name))) {
            if (!line.startsWith("//")) {
                b.append(line).append('\n');
            }
        }
        return b.toString();
    }

    /** Wall-clock time, read through java.time so Robolectric's clock does not replace it. */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    private void serve(HttpExchange x, String host) {
        String path = x.getRequestURI().getPath().substring(host.length() + 1);
        seen.add(path);
        try {
            boolean get = x.getRequestMethod().equals("GET");
            if (host.equals("radio-station.example")) {
                site(x, path, get);
            } else if (host.equals("audio-catalog.example") && get) {
                if (path.equals("/api/on-demand") && !catalogEmpty) {
                    send(x, 200, JSON, catalog.getBytes(UTF_8));
                } else if (path.matches("/audio/[^/]+\\.mp3") && catalog.contains("audio-catalog.example" + path + "\"")) {
                    send(x, 200, "audio/mpeg", bytes(24 * 1024, path.length()));
                } else {
                    notFound(x);
                }
            } else if (host.equals("itunes.apple.com") && get) {
                itunes(x, path);
            } else {
                notFound(x);
            }
        } catch (Exception e) {
            try {
                send(x, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
            } catch (IOException ignored) {
                // The client is gone.
            }
        } finally {
            x.close();
        }
    }

    private void site(HttpExchange x, String path, boolean get) throws Exception {
        if (siteDown) {
            send(x, 503, "text/plain", "down".getBytes(UTF_8));
        } else if (path.equals("/api/votes") && x.getRequestMethod().equals("POST")) {
            vote(x);
        } else if (!get) {
            notFound(x);
        } else if (path.equals("/api/air-history")) {
            JSONArray results = new JSONArray();
            long now = now();
            int n = air.length();
            for (int k = 0; k < Math.min(n, 8); k++) {
                JSONObject e = new JSONObject(air.getJSONObject(Math.floorMod(onAir - k, n)).toString());
                long ts = now - k * 210_000L;
                e.put("ts", ts);
                e.put("voteAt", ts);
                results.put(e);
            }
            json(x, 200, new JSONObject().put("results", results));
        } else if (path.equals("/assets/welcome.mp3") && !welcomeMissing) {
            send(x, 200, "audio/mpeg", bytes(16 * 1024, 3));
        } else if (path.equals("/assets/android-version.json")) {
            json(x, 200, version);
        } else if (path.equals("/live.mp3")) {
            stream(x, "audio/mpeg");
        } else if (silent && path.matches("/aacplus/(64|32)k/(prog\\.m3u8|seg\\d+\\.aac)")) {
            stream(x, path.endsWith("8") ? "application/vnd.apple.mpegurl" : "audio/aac");
        } else if (path.matches("/aacplus/(64|32)k/prog\\.m3u8")) {
            long seq = now() / 6000;
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
            for (int i = 0; i < 3; i++) {
                b.append("#EXTINF:6.0,\nseg").append(seq + i).append(".aac\n");
            }
            send(x, 200, "application/vnd.apple.mpegurl", b.toString().getBytes(UTF_8));
        } else if (path.matches("/aacplus/(64|32)k/seg\\d+\\.aac")) {
            send(x, 200, "audio/aac", bytes(12 * 1024, 5));
        } else {
            notFound(x);
        }
    }

    /**
     * live.mp3 sends 2 KB every 100 ms until the client goes. While silent, any stream holds the
     * connection sending nothing, for at most 60 s; a silent playlist or segment ends when the
     * silence does.
     */
    private void stream(HttpExchange x, String type) {
        boolean live = type.equals("audio/mpeg");
        byte[] chunk = bytes(2048, 7);
        try {
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(200, 0);
            OutputStream out = x.getResponseBody();
            for (int quiet = 0; quiet < 600; Thread.sleep(100)) {
                if (silent) {
                    quiet++;
                } else if (live) {
                    out.write(chunk);
                    out.flush();
                    quiet = 0;
                } else {
                    return;
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
    }

    private void vote(HttpExchange x) throws Exception {
        String cookies = String.join(";", x.getRequestHeaders().getOrDefault("Cookie", List.of()));
        String voter = null;
        for (String c : cookies.split(";")) {
            if (c.trim().startsWith("preview_voter=") && c.trim().length() > 14) {
                voter = c.trim().substring(14);
            }
        }
        JSONObject body;
        try {
            body = new JSONObject(new String(x.getRequestBody().readAllBytes(), UTF_8));
        } catch (Exception e) {
            body = null;
        }
        if (body == null || voter == null || body.isNull("trackId") || body.isNull("at")
                || !Set.of("like", "dislike", "cancel").contains(body.optString("vote"))) {
            status(x, 400, "error");
            return;
        }
        String track = body.get("trackId").toString();
        String word = body.getString("vote");
        Object current = air.getJSONObject(onAir).opt("voteId");
        String key = voter + "\n" + track;
        if (current == null || current == JSONObject.NULL || !current.toString().equals(track)) {
            status(x, 200, "changed");
        } else if (!word.equals("cancel")) {
            status(x, 200, votes.putIfAbsent(key, word) == null ? "saved" : "duplicate");
        } else if (votes.remove(key) != null) {
            status(x, 200, "cancelled");
        } else {
            status(x, 400, "error");
        }
    }

    private void itunes(HttpExchange x, String path) throws Exception {
        Matcher m = IMAGE.matcher(path);
        if (path.equals("/search")) {
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            // The public Search API takes at most 200 results, but here any limit is accepted. A
            // negative limit gives no results, and a limit that is not a number throws, which
            // serve answers with 500.
            int limit = Integer.parseInt(q.getOrDefault("limit", "50"));
            Set<String> words = words(q.getOrDefault("term", ""));
            List<int[]> hits = new ArrayList<>();
            for (int i = 0; i < songs.length(); i++) {
                JSONObject s = songs.getJSONObject(i);
                Set<String> own = words(s.getString("artistName") + " " + s.getString("trackName"));
                own.retainAll(words);
                if (!own.isEmpty()) {
                    hits.add(new int[]{i, own.size()});
                }
            }
            hits.sort(Comparator.comparingInt(h -> -h[1]));
            JSONArray results = new JSONArray();
            for (int[] h : hits.subList(0, Math.max(0, Math.min(limit, hits.size())))) {
                JSONObject s = songs.getJSONObject(h[0]);
                int n = h[0] + 1;
                // Each result carries only these four fields, while the public API also returns
                // ids, prices and more. The artwork links point at this server's own image route
                // on itunes.apple.com, not at the mzstatic.com image host the public API uses.
                results.put(new JSONObject()
                        .put("trackName", s.getString("trackName"))
                        .put("artistName", s.getString("artistName"))
                        .put("artworkUrl100", "https://itunes.apple.com/image/" + n + "/100x100bb.png")
                        .put("trackViewUrl", "https://itunes.apple.com/track/" + n));
            }
            json(x, 200, new JSONObject().put("resultCount", results.length()).put("results", results));
        } else if (m.matches() && m.group(2).length() < 4 && m.group(3).length() < 4) {
            int w = Math.max(1, Integer.parseInt(m.group(2)));
            int h = Math.max(1, Integer.parseInt(m.group(3)));
            int[] pixels = new int[w * h];
            Arrays.fill(pixels, Color.HSBtoRGB(Integer.parseInt(m.group(1)) * 0.137f, 0.6f, 0.85f));
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            img.setRGB(0, 0, w, h, pixels, 0, w);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            send(x, 200, "image/png", png.toByteArray());
        } else {
            notFound(x);
        }
    }

    /** Lower-case words, Cyrillic spelled in Latin letters. */
    private static Set<String> words(String text) {
        StringBuilder b = new StringBuilder();
        for (char c : text.toLowerCase(Locale.ROOT).toCharArray()) {
            int i = CYRILLIC.indexOf(c);
            b.append(i < 0 ? String.valueOf(c) : LATIN[i].replace("-", ""));
        }
        Set<String> out = new LinkedHashSet<>(List.of(b.toString().split("[^\\p{L}\\p{N}]+")));
        out.remove("");
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return q;
    }

    private void control(HttpExchange x) throws IOException {
        String command = x.getRequestURI().getPath().substring("/control/".length());
        String answer = "ok";
        switch (command) {
            case "count" -> {
                String prefix = query(x.getRequestURI().getRawQuery()).getOrDefault("path", "");
                answer = String.valueOf(seen.stream().filter(p -> p.startsWith(prefix)).count());
            }
            case "next" -> onAir = (onAir + 1) % air.length();
            case "reset" -> {
                onAir = 0;
                welcomeMissing = siteDown = silent = catalogEmpty = false;
                votes.clear();
                seen.clear();
                version = version0;
            }
            case "welcome-missing" -> welcomeMissing = true;
            case "site-down" -> siteDown = true;
            case "stream-silent" -> silent = true;
            case "catalog-empty" -> catalogEmpty = true;
            default -> {
                try {
                    int colon = command.indexOf(':');
                    if (!command.matches("version=\\d+:.*")) {
                        throw new IllegalArgumentException(command);
                    }
                    version = new JSONObject().put("versionCode", Integer.parseInt(command.substring(8, colon)))
                            .put("versionName", command.substring(colon + 1));
                } catch (Exception e) {
                    answer = null;
                }
            }
        }
        send(x, answer == null ? 400 : 200, "text/plain", (answer == null ? "unknown command " + command : answer).getBytes(UTF_8));
        x.close();
    }

    private static void notFound(HttpExchange x) throws IOException {
        send(x, 404, "text/plain", new byte[0]);
    }

    private static void json(HttpExchange x, int code, JSONObject o) throws IOException {
        send(x, code, JSON, o.toString().getBytes(UTF_8));
    }

    private static void status(HttpExchange x, int code, String status) throws Exception {
        json(x, code, new JSONObject().put("status", status));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            x.getResponseBody().write(body);
        }
    }

    /** Filler bytes that differ by seed. */
    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * seed + i / 256);
        }
        return b;
    }
}
