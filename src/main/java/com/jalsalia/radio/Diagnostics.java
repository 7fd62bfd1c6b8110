/*
 * Builds a plain-text health report for the radio app: the static entry point creates a fresh
 * instance and runs a fixed sequence of checks. Each check appends marked lines to one shared
 * buffer and raises the problem or warning counters, and a headline with the totals is prepended
 * at the end. Every HTTP check goes through a single helper that catches its own exceptions and
 * returns a Reply holding the status, a size-capped body, the elapsed time and any error text. The
 * requests are blocking network I/O, which Android forbids on the main thread.
 */
package com.jalsalia.radio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Диагностика: обычными словами проверяет всё, что важно для прослушивания —
 * сеть, сайт, сам поток эфира, приветственный ролик, наличие новой версии,
 * Android Auto, даже настройки телефона, мешающие работе в фоне.
 */
final class Diagnostics {
    /**
     * All site requests append a path to this base, so diagnostics reach the same host the service
     * uses.
     */
    private static final String SITE = RadioService.SITE;

    /**
     * Holds only the body of the report; the headline is added in finish, so finish must run after
     * every check.
     */
    private final StringBuilder out = new StringBuilder();
    /**
     * These counters are raised only by bad and warn, and are never reset, so an instance serves
     * exactly one run.
     */
    private int problems = 0;
    private int warnings = 0;

    /** Полная проверка: возвращает готовый текст отчёта. */
    static String run(@NonNull Context ctx, long versionCode, @NonNull String versionName,
                      @NonNull String quality, @NonNull String player) {
        // A new instance each time keeps counts and text from leaking between runs.
        Diagnostics d = new Diagnostics();
        d.checks(ctx, versionCode, versionName, quality, player);
        String result = d.finish();
        // The counts are read after finish, so the log line matches the headline of the returned
        // text.
        DiagLog.i("Диагностика", "проверка выполнена: проблем " + d.problems
                + ", предупреждений " + d.warnings);
        return result;
    }

    /**
     * ok and info leave the counters alone, so only warn and bad can change the headline.
     */
    private void ok(@NonNull String text) { out.append("✅ ").append(text).append('\n'); }
    private void warn(@NonNull String text) { warnings++; out.append("\u26a0\ufe0f ").append(text).append('\n'); }
    private void bad(@NonNull String text) { problems++; out.append("❌ ").append(text).append('\n'); }
    private void info(@NonNull String text) { out.append("• ").append(text).append('\n'); }
    /**
     * Each section starts with a blank line, which also separates the headline from the first
     * section.
     */
    private void section(@NonNull String title) { out.append('\n').append(title).append('\n'); }

    /**
     * With 0 problems and 2 warnings the headline becomes "ИТОГ: проблем 0, предупреждений 2";
     * only when both are zero does the all-clear text appear.
     */
    private String finish() {
        String head;
        if (problems == 0 && warnings == 0) {
            head = "ИТОГ: всё в порядке";
        } else {
            head = "ИТОГ: проблем " + problems + ", предупреждений " + warnings;
        }
        return head + "\n" + out;
    }

    /**
     * Checks run in this order whatever the earlier ones report. With no network, every later
     * fetch still runs and reports its own failure.
     */
    private void checks(@NonNull Context ctx, long versionCode, @NonNull String versionName,
                        @NonNull String quality, @NonNull String player) {
        section("Приложение");
        info("Версия " + versionName + " (" + versionCode + "), Android "
                + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + "), "
                + Build.MANUFACTURER + " " + Build.MODEL);
        info("Качество потока: " + quality + ", плеер: " + player);

        section("Связь");
        network(ctx);

        section("Сайт и эфир");
        airHistory();
        stream(quality);
        welcome();
        updateManifest(versionCode);
        cover();
        onDemand();

        section("Телефон");
        phone(ctx);

        section("Android Auto");
        androidAuto(ctx);

        // Последние предупреждения и ошибки из журнала приложения.
        section("Последние предупреждения и ошибки из журнала");
        // Entries from the app log appear as neutral info lines, so they never change the totals.
        java.util.List<String> recent = DiagLog.recentProblems(8);
        if (recent.isEmpty()) {
            ok("Предупреждений в журнале нет");
        } else {
            for (String line : recent) info(line);
        }
    }

    /** Есть ли вообще подключение к интернету. */
    private void network(@NonNull Context ctx) {
        // Any null along this chain leaves caps null, which collapses into the single "no
        // connection" failure.
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        Network active = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
        if (caps == null) {
            bad("Нет подключения к интернету");
            return;
        }
        String transport;
        // The first match wins: a network that reports both Wi-Fi and cellular transport is shown
        // as Wi-Fi.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) transport = "Wi-Fi";
        else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) transport = "мобильная сеть";
        else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transport = "кабель";
        else transport = "другая сеть";

        // Without the validated capability the system has not confirmed internet access, so this
        // is only a warning, not a failure.
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            String metered = cm.isActiveNetworkMetered() ? ", с учётом трафика" : "";
            ok("Интернет есть (" + transport + metered + ")");
        } else {
            warn("Подключение есть (" + transport + "), но Android не подтвердил выход в интернет");
        }
    }

    /** Сайт жив и отдаёт список текущей песни — на нём же держится оценка. */
    private void airHistory() {
        // The body is capped near 64 KB. A truncated response would fail JSON parsing and be
        // reported as received but not parsed.
        Reply r = fetch(SITE + "/api/air-history", 64 * 1024, 6000);
        if (!r.ok()) {
            bad("Список песен недоступен: " + describe(r));
            return;
        }
        try {
            org.json.JSONArray results = new org.json.JSONObject(r.text()).getJSONArray("results");
            if (results.length() == 0) {
                warn("Список песен пуст (" + r.ms + " мс)");
                return;
            }
            // The first array element is taken as the song currently on air.
            org.json.JSONObject newest = results.getJSONObject(0);
            String title = newest.optString("title", "").trim();
            String artist = newest.optString("author", "").trim();
            String voteId = newest.optString("voteId", "");
            // Any non-zero track type counts as a jingle, and jingles cannot be rated.
            boolean jingle = newest.optInt("trackType", 0) != 0;

            String now = "Сейчас в эфире: "
                    + (artist.isEmpty() ? "" : artist + " — ") + title + " (" + r.ms + " мс)";
            // The 3000 ms limit covers the whole request including the body read. At 3200 ms the
            // line becomes a warning, but the voting check below still runs.
            if (r.ms > 3000) warn(now + " — сайт отвечает медленно");
            else ok(now);

            if (jingle) {
                info("Сейчас звучит джингл: оценить песню нельзя");
            } else if (voteId.isEmpty() || "null".equalsIgnoreCase(voteId)) {
                warn("У текущей песни нет номера для голосования: оценка не сработает");
            } else {
                ok("Голосование доступно для текущей песни");
            }
        } catch (Exception e) {
            bad("Список песен получен, но не разобран: " + e.getMessage());
        }
    }

    /** Сам прямой эфир: жива ли ссылка и приходят ли от неё данные. */
    private void stream(@NonNull String quality) {
        // The chosen quality maps to a stream path, and a path ending in .m3u8 is handled as an
        // HLS playlist.
        String path = RadioService.streamPathForQuality(quality);
        // Для плейлиста качаем его целиком (он крошечный), для прямого потока —
        // только начало: ждать, пока накопится «полный» ответ, бессмысленно.
        boolean hls = path.endsWith(".m3u8");
        Reply r = fetch(SITE + path, hls ? 16 * 1024 : 8 * 1024, 8000);
        if (!r.ok()) {
            bad("Поток " + path + " недоступен: " + describe(r));
            return;
        }
        if (!hls) {
            // For a direct stream, any bytes received within the cap count as sound, and an empty
            // body is a failure.
            if (r.body.length == 0) bad("Поток " + path + " открылся, но звука нет");
            else ok("Поток " + path + " отдаёт звук (" + r.ms + " мс до первых данных)");
            return;
        }
        // Дальше по уровням вниз: «откликнулся» ещё не значит, что можно играть.
        String text = r.text();
        // The playlist must begin with the #EXTM3U tag before its lines are inspected.
        if (!text.startsWith("#EXTM3U")) {
            bad("Плейлист " + path + " повреждён");
            return;
        }
        // Проверяем первую ссылку плейлиста, которая не является комментарием.
        String firstSegment = null;
        // trim also strips the carriage return from CRLF lines, so Windows-style playlists parse
        // the same way.
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                firstSegment = line;
                break;
            }
        }
        if (firstSegment == null) {
            bad("В плейлисте " + path + " нет фрагментов звука");
            return;
        }
        String segmentUrl;
        try {
            // A relative entry resolves against the playlist URL. For example, "seg1.aac" in
            // "/live/index.m3u8" becomes "/live/seg1.aac" on the site host, while an absolute URL
            // is kept as it is.
            segmentUrl = new URL(new URL(SITE + path), firstSegment).toString();
        } catch (Exception e) {
            bad("Адрес фрагмента в плейлисте некорректен: " + e.getMessage());
            return;
        }
        // A couple of kilobytes is enough to show the segment actually delivers data.
        Reply segment = fetch(segmentUrl, 2 * 1024, 8000);
        if (segment.ok() && segment.body.length > 0) {
            ok("Поток " + path + " работает, плейлист и звук доступны");
        } else {
            bad("Плейлист " + path + " есть, но звук недоступен: " + describe(segment));
        }
    }

    /** Приветственный ролик: без него эфир включается сразу. */
    private void welcome() {
        // A missing welcome clip only warns, because playback starts without it.
        Reply r = fetch(SITE + "/assets/welcome.mp3", 2 * 1024, 6000);
        if (r.ok() && r.body.length > 0) ok("Приветственный ролик доступен");
        else warn("Приветственный ролик недоступен (" + describe(r) + "): эфир включится без него");
    }

    /** Есть ли на сайте версия новее установленной. */
    private void updateManifest(long versionCode) {
        // This reads the version manifest published on the site.
        Reply r = fetch(SITE + "/assets/android-version.json", 4 * 1024, 5000);
        if (!r.ok()) {
            warn("Не удалось проверить наличие новой версии: " + describe(r));
            return;
        }
        try {
            org.json.JSONObject m = new org.json.JSONObject(r.text());
            // A missing versionCode reads as 0, which is never newer, so the check reports the
            // latest version as installed.
            long remote = m.optLong("versionCode", 0);
            String remoteName = m.optString("versionName", "");
            if (remote > versionCode) {
                warn("На сайте есть новая версия " + remoteName + ": обновите приложение");
            } else {
                ok("Установлена последняя версия");
            }
        } catch (Exception e) {
            warn("Файл версии на сайте повреждён");
        }
    }

    /** Пункт «Послушать позже» на сайте — чтобы проверить, с каким списком столкнётся пользователь. */
    private void onDemand() {
        Reply r = fetch(OnDemandCatalog.URL, 256 * 1024, 6000);
        // 404 is checked before ok() because it means no episodes are published yet, which is
        // informational rather than an error.
        if (r.code == 404) {
            info("«Послушать позже»: на сайте пока нет ни одного выпуска");
            return;
        }
        if (!r.ok()) {
            warn("Список «Послушать позже» недоступен: " + describe(r));
            return;
        }
        try {
            org.json.JSONArray sections = new org.json.JSONObject(r.text()).getJSONArray("sections");
            StringBuilder summary = new StringBuilder();
            int total = 0;
            for (int i = 0; i < sections.length(); i++) {
                org.json.JSONObject s = sections.getJSONObject(i);
                // A section without an items array counts as zero.
                int count = s.optJSONArray("items") == null ? 0 : s.getJSONArray("items").length();
                total += count;
                if (count > 0) {
                    // Only non-empty sections are listed, comma-separated. Sections with 3, 0 and
                    // 2 items produce "A — 3, C — 2".
                    summary.append(summary.length() > 0 ? ", " : "")
                            .append(s.optString("title")).append(" — ").append(count);
                }
            }
            if (total == 0) {
                warn("Список «Послушать позже» пуст");
            } else {
                ok("«Послушать позже»: " + summary);
            }
        } catch (Exception e) {
            warn("Список «Послушать позже» получен, но не разобран: " + e.getMessage());
        }
    }

    /** Обложки: если сервис молчит, плеер на экране так и останется без них. */
    private void cover() {
        // A one-result public search request is used; only a 2xx status matters, not the content.
        Reply r = fetch("https://itunes.apple.com/search?entity=song&limit=1&term=test",
                4 * 1024, 5000);
        // Нам не нужен настоящий ответ — важно лишь то, что сервис отвечает.
        if (r.ok()) ok("Сервис обложек доступен");
        else warn("Сервис обложек недоступен (" + describe(r) + "): песни будут без обложек");
    }

    /** Разрешение на уведомления и экономия заряда для работы в фоне. */
    private void phone(@NonNull Context ctx) {
        // From API 33 notifications need a runtime permission. On API 24–32 the app-level switch
        // is checked, and below 24 nothing is reported.
        if (Build.VERSION.SDK_INT >= 33) {
            boolean granted = ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED;
            if (granted) ok("Уведомления разрешены");
            else warn("Уведомления запрещены: на экране блокировки и в шторке может не быть кнопок радио " +
                    "(Настройки → Приложения → Волна Плюс → Уведомления)");
        } else if (Build.VERSION.SDK_INT >= 24) {
            android.app.NotificationManager nm = ctx.getSystemService(android.app.NotificationManager.class);
            // If the manager is unavailable, notifications are reported as allowed.
            if (nm != null && !nm.areNotificationsEnabled()) {
                warn("Уведомления выключены в настройках приложения");
            } else {
                ok("Уведомления разрешены");
            }
        }

        android.os.PowerManager pm = ctx.getSystemService(android.os.PowerManager.class);
        // An unavailable PowerManager falls into the advisory branch. That branch is info, so it
        // never counts as a warning.
        if (pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName())) {
            ok("Экономия заряда не мешает работе в фоне");
        } else {
            info("Для приложения включена экономия заряда. Если эфир обрывается при выключенном " +
                    "экране, разрешите работу без ограничений (Настройки → Приложения → Волна Плюс → Батарея)");
        }
    }

    /**
     * Подключалось ли приложение к Android Auto и когда было последнее
     * подключение.
     */
    private void androidAuto(@NonNull Context ctx) {
        android.content.SharedPreferences prefs =
                ctx.getSharedPreferences(RadioService.PREFS_NAME, Context.MODE_PRIVATE);
        // 0 is the default for a timestamp that was never stored, meaning no connection was ever
        // recorded.
        long last = prefs.getLong(RadioService.PREF_LAST_AUTO_AT, 0L);
        if (last == 0L) {
            warn("Приложение ещё ни разу не подключалось к Android Auto. Проверьте в Android Auto:"
                    + " Настройки → Версия (10 нажатий) → Режим разработчика → «Неизвестные источники»");
        } else {
            // The value is clamped at 0 in case the clock moved backwards. Under 60 minutes shows
            // minutes and under 48 hours shows hours, otherwise days: 125 min gives "2 ч назад",
            // and 3000 min gives 3000/1440 = "2 дн. назад".
            long min = Math.max(0, (System.currentTimeMillis() - last) / 60000);
            String ago = min < 60 ? (min + " мин назад")
                    : min < 60 * 48 ? (min / 60 + " ч назад")
                    : (min / (60 * 24) + " дн. назад");
            ok("Последнее подключение Android Auto: " + ago
                    + " (" + prefs.getString(RadioService.PREF_LAST_AUTO_PKG, "?") + ")");
        }
    }

    private static String describe(@NonNull Reply r) {
        // Exception text takes precedence; otherwise the HTTP status is shown, where -1 means no
        // code was read.
        if (!r.error.isEmpty()) return r.error;
        return "ответ сервера " + r.code;
    }

    // --- сеть: встроенный HttpURLConnection, без сторонних зависимостей --------

    private static final class Reply {
        /**
         * Filled in the finally block, so failed requests also report their duration.
         */
        long ms;
        int code = -1;
        byte[] body = new byte[0];
        String type = "";
        String error = "";

        boolean ok() {
            // Needs both a 2xx code and no exception, so a read failure after a 200 still counts
            // as a failure.
            return code >= 200 && code < 300 && error.isEmpty();
        }

        String text() {
            // The body is always decoded as UTF-8, whatever content type the server declared.
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * Один короткий запрос. Читаем не больше maxBytes: для плейлиста этого почти
     * всегда хватает, а главное — многочасовые потоки нельзя тянуть целиком.
     */
    private static @NonNull Reply fetch(@NonNull String url, int maxBytes, int timeoutMs) {
        Reply r = new Reply();
        HttpURLConnection conn = null;
        long started = SystemClock.elapsedRealtime();
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The same limit applies to connecting and to each read separately, so a slow request
            // can take longer than timeoutMs in total.
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestProperty("User-Agent", "BroadcastApp-Diagnostics");
            // Asks intermediaries not to serve a cached copy, so the check sees the server's
            // current state.
            conn.setRequestProperty("Cache-Control", "no-cache");
            r.code = conn.getResponseCode();
            String ct = conn.getContentType();
            r.type = ct == null ? "" : ct.toLowerCase(java.util.Locale.ROOT);

            // For codes of 400 and above the error stream is read, so error bodies are captured
            // too; it may be null, hence the check.
            InputStream stream = r.code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (stream != null) {
                // Closing the stream here ends the download even when the server would keep
                // sending, as a live stream does.
                try (stream;
                     ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[4096];
                    int read;
                    // The cap is checked before each read, so the body can overshoot by up to 4095
                    // bytes. With maxBytes 2048, a single 4096-byte read is kept whole. This stops
                    // endless streams once the cap is reached.
                    while (buf.size() < maxBytes && (read = stream.read(chunk)) != -1) {
                        buf.write(chunk, 0, read);
                    }
                    r.body = buf.toByteArray();
                }
            }
        } catch (Exception e) {
            // Тип ошибки сам по себе — уже диагноз: таймаут не то же, что отказ в DNS.
            String msg = e.getMessage();
            // The exception class name distinguishes cases such as a timeout from a failed host
            // lookup, and the message is added when present.
            r.error = e.getClass().getSimpleName() + (msg != null ? ": " + msg : "");
        } finally {
            if (conn != null) conn.disconnect();
            // Elapsed time is measured after disconnect, so it includes teardown.
            r.ms = SystemClock.elapsedRealtime() - started;
        }
        return r;
    }
}
