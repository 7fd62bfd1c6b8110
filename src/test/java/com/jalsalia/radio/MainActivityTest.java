/*
 * Tests MainActivity against a running RadioService set up by Harness, checking what the screen's
 * views show while a separate MediaBrowser watches the session. The three tests cover the play
 * toggle with the song and history following a change on air; quality choice, the station switch,
 * and the screen re-marking a quality chosen elsewhere without sending it back; and the
 * diagnostics report under a failing site followed by clearing the log.
 */
package com.jalsalia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.media3.common.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Harness {
    private ActivityController<MainActivity> shown;
    private MainActivity screen;

    /** Opens the screen on a running service and lets its controller connect. */
    private void open() {
        startService();
        shown = Robolectric.buildActivity(MainActivity.class).setup();
        screen = shown.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void playShowsTheSongsAndFollowsAChange() {
        open();
        Button play = screen.findViewById(R.id.play);
        // The first click finds playWhenReady false and so starts playback.
        play.performClick();
        waitFor(this::onLive);
        assertEquals("Стоп", play.getText().toString());
        waitFor(() -> text(R.id.now_playing).equals("Nora Vale — Silver Morning"));
        // The history lists the newest song first, one per line.
        assertTrue(text(R.id.history).startsWith("Nora Vale — Silver Morning\nAda Marsh — Quiet Harbor\n"));

        Station.control("next");
        // Each check advances the clock five seconds so the service's refresh loop polls again
        // until the new song arrives.
        waitFor(() -> {
            later(5);
            return text(R.id.now_playing).equals("Алёна Лис — Вечер");
        });
        assertTrue(text(R.id.history).startsWith("Алёна Лис — Вечер\nNora Vale — Silver Morning\n"));

        // The second click pauses, which the separate browser sees as playWhenReady false.
        play.performClick();
        assertFalse(browser.getPlayWhenReady());
    }

    @Test
    public void qualityChoiceAndStationSwitchReachTheService() {
        // commit writes synchronously, so onStart already reads 320 when open runs.
        prefs.edit().putString(RadioService.PREF_QUALITY, RadioService.QUALITY_320).commit();
        open();
        assertTrue(((RadioButton) screen.findViewById(R.id.quality_320)).isChecked());
        screen.findViewById(R.id.play).performClick();
        waitFor(() -> onLive() && "Nora Vale".equals(artist()));
        assertTrue(browser.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/live.mp3"));

        // The click calls startService, which Robolectric only records; the next line delivers
        // that intent to the service by hand.
        screen.findViewById(R.id.quality_32).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        waitFor(() -> onLive() && browser.getCurrentMediaItem().localConfiguration.uri.toString()
                .endsWith("/aacplus/32k/prog.m3u8"));
        assertEquals(RadioService.QUALITY_32, prefs.getString(RadioService.PREF_QUALITY, ""));

        // The switch writes only the preference; the expected suffix on the artist line shows the
        // service reacts to that key.
        screen.findViewById(R.id.station_in_text).performClick();
        waitFor(() -> "Nora Vale · Морская Волна".equals(artist()));

        // The car picks 320 while the screen is stopped; shown again, the screen marks it and starts nothing.
        shown.stop();
        browser.setMediaItem(new MediaItem.Builder().setMediaId("live_320").build());
        waitFor(() -> RadioService.QUALITY_320.equals(prefs.getString(RadioService.PREF_QUALITY, "")));
        shown.start();
        assertTrue(((RadioButton) screen.findViewById(R.id.quality_320)).isChecked());
        // Null means onStart's setChecked matched the stored quality and no start intent went out.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void diagnosticsReportAndClearingTheLog() {
        open();
        // From here the site answers 503, which the expected lines below report for the song list,
        // the stream and the welcome clip.
        Station.control("site-down");
        screen.findViewById(R.id.diagnostics).performClick();
        waitFor(() -> text(R.id.report).startsWith("ИТОГ"));
        String report = text(R.id.report);
        // Every section heading and each of these lines must appear; play was never pressed, so
        // the player state reads as stopped.
        for (String part : new String[]{"\nПриложение\n", "\nСвязь\n", "\nСайт и эфир\n", "\nТелефон\n",
                "\nAndroid Auto\n", "\nПоследние предупреждения и ошибки из журнала\n", "Версия 1.0 (1)",
                "Качество потока: 64, плеер: остановлен", "❌ Список песен недоступен: ответ сервера 503",
                "❌ Поток /aacplus/64k/prog.m3u8 недоступен: ответ сервера 503",
                "\u26a0\ufe0f Приветственный ролик недоступен (ответ сервера 503)"}) {
            assertTrue(part, report.contains(part));
        }
        assertTrue(DiagLog.tail(100_000).contains("I Диагностика: проверка выполнена"));

        screen.findViewById(R.id.clear_log).performClick();
        // Clearing leaves an empty log tail and swaps the report for the cleared notice.
        assertEquals("", DiagLog.tail(100_000));
        assertEquals("Журнал очищен", text(R.id.report));
    }
}
