/*
 * Robolectric tests that fix the rules of the diagnostics log, its crash handler, the on-demand
 * catalog and the diagnostics report, each run on the real classes with the app from Harness.
 * Station.control changes what later loads see, and Station.count tells how often a path was asked
 * for. The catalog and the report tests read that shared Station state, so a control call carries
 * into every load after it in the same test.
 */
package com.jalsalia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Harness {

    @Test
    public void logRotatesPastTwoHundredKilobytesAndFiltersProblems() {
        // DiagLog is static, so init must come before any logging here.
        DiagLog.init(app);
        DiagLog.i("Т", "начало");
        DiagLog.w("Т", "предупреждение");
        DiagLog.e("Т", "ошибка", new IllegalStateException("сбой"));
        // The info line is left out, so 2 of the 3 entries remain, oldest first; a limit of 1
        // keeps only the newest, the error.
        List<String> problems = DiagLog.recentProblems(8);
        assertEquals(2, problems.size());
        assertTrue(problems.get(0).endsWith(" W Т: предупреждение"));
        assertEquals(Collections.singletonList(problems.get(1)), DiagLog.recentProblems(1));

        File dir = new File(app.getFilesDir(), "logs");
        // 210 lines of more than 1000 bytes each pass the 200 * 1024 = 204800 byte limit once, so
        // the file moves to diag.old.log and only the few lines after that stay in diag.log, under
        // 20 KB.
        String filler = "x".repeat(1000);
        for (int i = 0; i < 210; i++) {
            DiagLog.i("Т", filler);
        }
        assertTrue(new File(dir, "diag.old.log").length() > 200 * 1024);
        assertTrue(new File(dir, "diag.log").length() < 20 * 1024);
        // tail reads into the archive, so the first line still shows up.
        assertTrue(DiagLog.tail(500_000).contains("начало"));
        // A second round rotates again and replaces the archive, which held the first line.
        for (int i = 0; i < 210; i++) {
            DiagLog.i("Т", filler);
        }
        // Only one archive is kept.
        assertFalse(DiagLog.tail(500_000).contains("начало"));
    }

    @Test
    public void crashHandlerLogsOnceAndHandsOn() {
        List<Throwable> handed = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A recording handler stands in for the previous one, to see what init hands on.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handed.add(error));
        try {
            DiagLog.init(app);
            // Calling init twice must not chain the handler onto itself; the recorder still gets
            // the crash exactly once.
            DiagLog.init(app);
            RuntimeException crash = new RuntimeException("бум");
            // The installed handler is called directly, so no thread has to die.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Collections.singletonList(crash), handed);
            assertTrue(DiagLog.tail(10_000).contains(" E КРАШ: Приложение аварийно остановилось в потоке "));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void catalogDropsUnusableItemsAndFindsEpisodes() throws Exception {
        // news-48h loses both items (one has an empty id, one an http address) and programs has no
        // items, so only news-week is left.
        OnDemandCatalog.Data data = OnDemandCatalog.parse("{\"sections\":["
                + "{\"id\":\"news-48h\",\"items\":[{\"id\":\"\",\"audioUrl\":\"https://a/1.mp3\"},"
                + "{\"id\":\"x\",\"audioUrl\":\"http://a/2.mp3\"}]},"
                + "{\"id\":\"news-week\",\"items\":[{\"id\":\"w:1\",\"title\":\"Неделя\","
                + "\"audioUrl\":\"https://a/3.mp3\"}]},{\"id\":\"programs\"}]}");
        assertEquals(1, data.sections.size());
        assertEquals("w:1", data.find(OnDemandCatalog.LATEST_ID).id);
        // The item id holds its own colon, so the id splits only after the section name.
        assertEquals("Неделя", data.find("od:news-week:w:1").title);
        assertNull(data.find("od:news-week"));
        assertNull(data.find("od:programs:w:1"));
        // Seconds become minutes:seconds with no hours, so 3725 gives 62:05; 0 gives an empty
        // text.
        assertEquals("2:05", OnDemandCatalog.duration(125));
        assertEquals("62:05", OnDemandCatalog.duration(3725));
        assertEquals("", OnDemandCatalog.duration(0));
    }

    @Test
    public void catalogIsCachedForAMinuteAndKeptWhenTheServerFails() {
        OnDemandCatalog.Data first = OnDemandCatalog.load(false);
        assertEquals(4, first.sections.size());
        Station.control("catalog-empty");
        // Within a minute load(false) gives the cached object; load(true) asks again, gets nothing
        // usable and keeps the old data, so the path is asked for 2 times.
        assertSame(first, OnDemandCatalog.load(false));
        assertSame(first, OnDemandCatalog.load(true));
        assertEquals(2, Station.count("/api/on-demand"));
    }

    @Test
    public void diagnosticsBranches() {
        DiagLog.init(app);
        String healthy = Diagnostics.run(app, 1, "1.0", RadioService.QUALITY_64, "играет");
        for (String part : new String[]{"✅ Сейчас в эфире: Nora Vale — Silver Morning",
                "✅ Голосование доступно для текущей песни",
                "✅ Поток /aacplus/64k/prog.m3u8 работает, плейлист и звук доступны",
                "✅ Приветственный ролик доступен", "✅ Установлена последняя версия",
                "✅ Сервис обложек доступен",
                "✅ «Послушать позже»: Новости за 48 часов — 2, Новости недели — 1, Программы — 2, Реклама — 1",
                "\u26a0\ufe0f Приложение ещё ни разу не подключалось к Android Auto"}) {
            assertTrue(part, healthy.contains(part));
        }

        // These controls make the report show version 2.0 on the site, an empty catalog and a
        // jingle on air; quality 320 checks /live.mp3.
        Station.control("version=5:2.0");
        Station.control("catalog-empty");
        Station.control("next");
        Station.control("next");
        String changed = Diagnostics.run(app, 1, "1.0", RadioService.QUALITY_320, "играет");
        for (String part : new String[]{"\u26a0\ufe0f На сайте есть новая версия 2.0: обновите приложение",
                "• «Послушать позже»: на сайте пока нет ни одного выпуска",
                "• Сейчас звучит джингл: оценить песню нельзя", "✅ Поток /live.mp3 отдаёт звук"}) {
            assertTrue(part, changed.contains(part));
        }

        // With no active network the report says that there is no internet connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(Diagnostics.run(app, 1, "1.0", RadioService.QUALITY_64, "играет")
                .contains("❌ Нет подключения к интернету"));
    }
}
