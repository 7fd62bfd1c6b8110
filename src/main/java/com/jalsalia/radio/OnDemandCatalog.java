/*
 * Fetches the listen-later catalog over HTTP, parses its JSON into immutable sections of playable
 * items, and keeps the last good result in a shared volatile cache. load serves the cache while it
 * is under a minute old, otherwise downloads, parses and replaces it; any failure is logged and
 * the previous snapshot, possibly null, is returned. Media ids built by mediaId are resolved back
 * to items by Data.find, with one fixed id standing for the newest news item.
 */
package com.jalsalia.radio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Каталог «Послушать позже», загружаемый с сервера /api/on-demand и кэшируемый на FRESH_MS.
 */
final class OnDemandCatalog {
    static final String ID_PREFIX = "od:";
    static final String LATEST_ID = "od:latest";
    static final String URL = "https://audio-catalog.example/api/on-demand";
    /**
     * Freshness window measured from parse time, stored in Data.loadedAt.
     */
    private static final long FRESH_MS = 60_000L;
    /**
     * Volatile, so a Data published by one thread's load is seen whole by others; its fields are
     * final and its lists unmodifiable.
     */
    private static volatile Data cache;

    private OnDemandCatalog() {
    }

    /**
     * Produces 'od:<section>:<item>'; find splits on the first two colons, so a colon inside the
     * section id breaks the round trip while one in the item id survives.
     */
    static String mediaId(Section section, Item item) {
        return ID_PREFIX + section.id + ":" + item.id;
    }

    static Data cached() {
        return cache;
    }

    static Data load(boolean force) {
        Data current = cache;
        // force skips the age check; e.g. a cache parsed 30 s ago is returned as is, while one
        // parsed 61 s ago triggers a fetch.
        if (!force && current != null && System.currentTimeMillis() - current.loadedAt < FRESH_MS) {
            return current;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(URL).openConnection();
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            connection.setRequestProperty("Cache-Control", "no-cache");
            // Any status other than 200 is turned into an exception so it takes the same fallback
            // path as network errors.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream stream = connection.getInputStream();
                 ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8_192];
                int count;
                while ((count = stream.read(chunk)) != -1) {
                    body.write(chunk, 0, count);
                    // The 1 MiB cap (1,048,576 bytes) is checked after each chunk, so an oversized
                    // response stops early instead of being read whole.
                    if (body.size() > 1_048_576) {
                        throw new IOException("слишком большой список");
                    }
                }
                Data data = parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
                // The cache is replaced only after a complete parse, so a malformed body leaves
                // the old snapshot in place.
                cache = data;
                return data;
            }
        } catch (Exception e) {
            DiagLog.w("Послушать позже", "список не загрузился: " + e);
            // The catch covers parse errors and runtime exceptions as well as I/O; this returns
            // the snapshot read at the start, which is null if nothing has loaded yet.
            return current;
        } finally {
            if (connection != null) {
                // Runs after success and failure alike, releasing the connection.
                connection.disconnect();
            }
        }
    }

    /**
     * Throws if the root object or its 'sections' array is missing, while a section without
     * 'items' just yields none. Items need a non-empty id and an https audio URL or they are
     * dropped, and a section left empty is dropped too, so every Section holds at least one Item.
     */
    static Data parse(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        List<Section> sections = new ArrayList<>();
        JSONArray rawSections = root.getJSONArray("sections");
        for (int i = 0; i < rawSections.length(); i++) {
            JSONObject rawSection = rawSections.getJSONObject(i);
            JSONArray rawItems = rawSection.optJSONArray("items");
            List<Item> items = new ArrayList<>();
            for (int j = 0; rawItems != null && j < rawItems.length(); j++) {
                JSONObject raw = rawItems.getJSONObject(j);
                String audioUrl = raw.optString("audioUrl", "");
                String id = raw.optString("id", "");
                if (id.isEmpty() || !audioUrl.startsWith("https://")) {
                    continue;
                }
                items.add(new Item(id,
                        raw.optString("title", ""),
                        raw.optString("subtitle", ""),
                        audioUrl,
                        raw.optInt("durationSeconds", 0)));
            }
            if (!items.isEmpty()) {
                sections.add(new Section(
                        rawSection.optString("id", ""),
                        rawSection.optString("kind", ""),
                        rawSection.optString("title", ""),
                        Collections.unmodifiableList(items)));
            }
        }
        // loadedAt is stamped here, so the freshness window starts at parse time, not at request
        // time.
        return new Data(root.optBoolean("testMode", false),
                Collections.unmodifiableList(sections),
                System.currentTimeMillis());
    }

    /**
     * Minutes are not wrapped into hours: 125 gives '2:05' and 3725 gives '62:05'; zero or
     * negative gives an empty string.
     */
    static String duration(int seconds) {
        if (seconds <= 0) {
            return "";
        }
        return (seconds / 60) + ":" + String.format(Locale.US, "%02d", seconds % 60);
    }

    static final class Data {
        final boolean testMode;
        final List<Section> sections;
        final long loadedAt;

        Data(boolean testMode, List<Section> sections, long loadedAt) {
            this.testMode = testMode;
            this.sections = sections;
            this.loadedAt = loadedAt;
        }

        /**
         * Linear scan; with duplicate ids the first section wins, and an absent id gives null.
         */
        Section section(String id) {
            for (Section section : sections) {
                if (section.id.equals(id)) {
                    return section;
                }
            }
            return null;
        }

        /**
         * First item of the 48-hour section, else of the week section, else null; item order is as
         * served.
         */
        Item latestNews() {
            Section news48 = section("news-48h");
            if (news48 != null && !news48.items.isEmpty()) {
                return news48.items.get(0);
            }
            Section week = section("news-week");
            return week != null && !week.items.isEmpty() ? week.items.get(0) : null;
        }

        Item find(String mediaId) {
            // Checked before splitting because the fixed id has only two parts and would be
            // rejected below.
            if (LATEST_ID.equals(mediaId)) {
                return latestNews();
            }
            // A limit of 3 keeps colons in the item id: 'od:news-48h:a:b' splits to 'od',
            // 'news-48h', 'a:b'. The prefix part is not compared.
            String[] parts = mediaId.split(":", 3);
            if (parts.length != 3) {
                return null;
            }
            Section section = section(parts[1]);
            if (section == null) {
                return null;
            }
            for (Item item : section.items) {
                if (item.id.equals(parts[2])) {
                    return item;
                }
            }
            return null;
        }
    }

    static final class Section {
        final String id;
        final String kind;
        final String title;
        final List<Item> items;

        Section(String id, String kind, String title, List<Item> items) {
            this.id = id;
            this.kind = kind;
            this.title = title;
            this.items = items;
        }
    }

    static final class Item {
        final String id;
        final String title;
        final String subtitle;
        final String audioUrl;
        final int durationSeconds;

        Item(String id, String title, String subtitle, String audioUrl, int durationSeconds) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.audioUrl = audioUrl;
            this.durationSeconds = durationSeconds;
        }
    }
}
