/*
 * Exercises RadioService through a MediaBrowser connected as a client, against the Station server,
 * which the tests steer with control commands and whose per-path request counts they read. Each
 * test starts from Harness's reset station, logs and catalog cache. It then waits on session state
 * or on the preferences the service writes, moving the Robolectric clock to fire the service's
 * polling, retries and stall checks. The tests cover the welcome clip before live, song and
 * history publishing, rules for air entries and jingles, cover art, voting, quality choice, the
 * browse tree, episodes, retry back-off, stall reconnects, recording the car client and the
 * station name in the artist line.
 */
package com.jalsalia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.CommandButton;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.SessionError;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest extends Harness {
    /**
     * Fetched on every connection to the 64 stream, so its request count counts live connects and
     * retries.
     */
    private static final String PLAYLIST_64 = "/aacplus/64k/prog.m3u8";

    /**
     * Starting with play and no chosen item, the session ends on live; the wait also needs the
     * expected title in the metadata.
     */
    private void playToLive(String title) {
        startService();
        browser.play();
        waitFor(() -> onLive() && title.equals(String.valueOf(browser.getMediaMetadata().title)));
    }

    private String address() {
        return browser.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /**
     * Index 0 is the thumb-down button and index 1 the thumb-up, as the icon checks below show;
     * the service reports each outcome in place of the artist, which is what the wait watches.
     */
    private void vote(int button, String notice) {
        browser.sendCustomCommand(browser.getMediaButtonPreferences().get(button).sessionCommand,
                Bundle.EMPTY);
        waitFor(() -> notice.equals(artist()));
    }

    /**
     * Moves the stand-in on and the clock with it until a poll brings the entry now on air; a poll
     * still running when the clock moves makes the service skip that tick.
     */
    private void nextSong(String entryId) {
        Station.control("next");
        waitFor(() -> {
            later(5);
            return entryId.equals(prefs.getString(RadioService.PREF_ACTIVE_ENTRY_ID, ""));
        });
    }

    @Test
    public void playsWelcomeThenLiveAndLaterStartsOnLive() {
        playToLive("Silver Morning");
        // Exactly one welcome request means the clip played once before live.
        assertEquals(1, Station.count("/assets/welcome.mp3"));
        assertTrue(address().endsWith(PLAYLIST_64));

        // A later start that names live directly must skip the welcome, so the count stays at one.
        browser.setMediaItem(new MediaItem.Builder().setMediaId("live").build());
        waitFor(this::onLive);
        assertEquals(1, Station.count("/assets/welcome.mp3"));
    }

    @Test
    public void songOnAirReachesSessionPrefsHistoryAndBroadcast() throws Exception {
        playToLive("Silver Morning");
        assertEquals("Nora Vale", artist());
        assertEquals("Silver Morning", prefs.getString(RadioService.PREF_ACTIVE_TITLE, ""));
        assertEquals("v1", prefs.getString(RadioService.PREF_ACTIVE_VOTE_ID, ""));
        // The first broadcast is the history update, sent to the app's own package so the screen's
        // not-exported receiver gets it.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(RadioService.ACTION_HISTORY_UPDATED, broadcast.getAction());
        assertEquals(app.getPackageName(), broadcast.getPackage());

        // Served newest first: a1, a8, a7 (jingle), a6, a5 (jingle), a4, a3 (jingle), a2.
        JSONArray history = new JSONArray(prefs.getString(RadioService.PREF_HISTORY_JSON, ""));
        List<String> songs = new ArrayList<>();
        for (int i = 0; i < history.length(); i++) {
            JSONObject song = history.getJSONObject(i);
            songs.add(song.getString("author") + "|" + song.getString("title"));
        }
        // Eight entries are served and three are jingles, so five songs remain, newest first.
        assertEquals(Arrays.asList("Nora Vale|Silver Morning", "Ada Marsh|Quiet Harbor",
                "Kid - Kite|Paper Sky", "Tom Harbor|Blue Lantern", "Алёна Лис|Вечер"), songs);

        nextSong("a2");
        waitFor(() -> "Вечер".equals(String.valueOf(browser.getMediaMetadata().title)));
        assertEquals("Алёна Лис", artist());
    }

    private void assertSong(String artist, String title) {
        assertEquals(artist, prefs.getString(RadioService.PREF_ACTIVE_ARTIST, ""));
        assertEquals(title, prefs.getString(RadioService.PREF_ACTIVE_TITLE, ""));
    }

    @Test
    public void airEntryRules() {
        startService();
        // No play call is needed: the service polls and stores the entry on air while merely
        // created.
        waitFor(() -> "a1".equals(prefs.getString(RadioService.PREF_ACTIVE_ENTRY_ID, "")));
        nextSong("a2");
        // trackType, jingle_id and the word in the title each make a jingle with no vote id.
        for (String[] step : new String[][]{{"a3", "a4"}, {"a5", "a6"}, {"a7", "a8"}}) {
            nextSong(step[0]);
            assertSong("Джингл станции", "Морская Волна");
            // The default of "?" separates a stored empty vote id from a key that was never
            // written.
            assertEquals("", prefs.getString(RadioService.PREF_ACTIVE_VOTE_ID, "?"));
            assertTrue(prefs.getBoolean(RadioService.PREF_ACTIVE_IS_JINGLE, false));
            nextSong(step[1]);
            // The default of true makes a missing key fail the check.
            assertTrue(!prefs.getBoolean(RadioService.PREF_ACTIVE_IS_JINGLE, true));
            if (step[1].equals("a4")) {
                assertSong("Tom Harbor", "Blue Lantern");
            } else if (step[1].equals("a6")) {
                // "Artist - Title" splits at the last " - ".
                assertSong("Kid - Kite", "Paper Sky");
            }
        }
        // A JSON null vote id is no vote id.
        assertSong("Ada Marsh", "Quiet Harbor");
        assertEquals("", prefs.getString(RadioService.PREF_ACTIVE_VOTE_ID, "?"));
    }

    @Test
    public void coversAreMatchedDownloadedAndRendered() throws Exception {
        playToLive("Silver Morning");
        // The stored cover address asks for a 300 by 300 image, which is downloaded exactly once.
        assertEquals("https://itunes.apple.com/image/1/300x300bb.png",
                prefs.getString(RadioService.PREF_ACTIVE_ARTWORK_URL, ""));
        waitFor(() -> Station.count("/image/1/300x300bb.png") == 1);
        byte[] cover = browser.getMediaMetadata().artworkData;
        assertNotNull(cover);
        // The first two bytes FF D8 are the JPEG start-of-image marker, so the session carries the
        // rendered JPEG.
        assertEquals((byte) 0xFF, cover[0]);
        assertEquals((byte) 0xD8, cover[1]);

        JSONArray history = new JSONArray(prefs.getString(RadioService.PREF_HISTORY_JSON, ""));
        // History entries also keep the matched track page address.
        assertEquals("https://itunes.apple.com/track/1", history.getJSONObject(0).getString("itunesUrl"));
        // "Алёна Лис — Вечер" matches "Alena Lis — Vecher", not the "Vecher Blues" that contains it.
        assertEquals("https://itunes.apple.com/image/2/300x300bb.png",
                history.getJSONObject(4).getString("artworkUrl"));
    }

    @Test
    public void voteButtonsSaveRefuseAndCancel() {
        playToLive("Silver Morning");
        // Before any vote the thumb-up button is unfilled, and its command must be granted to
        // clients, while skip-to-next stays unavailable for live radio.
        assertEquals(CommandButton.ICON_THUMB_UP_UNFILLED, browser.getMediaButtonPreferences().get(1).icon);
        assertTrue(browser.getAvailableSessionCommands()
                .contains(browser.getMediaButtonPreferences().get(1).sessionCommand));
        assertTrue(!browser.getAvailableCommands().contains(Player.COMMAND_SEEK_TO_NEXT));

        // The notification's like button, tapped, comes back through the service.
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Нравится", shown.actions[1].title.toString());
        service.withIntent(shadowOf(shown.actions[1].actionIntent).getSavedIntent()).startCommand(0, 1);
        waitFor(() -> "👍 Голос учтён".equals(artist()));
        waitFor(() -> browser.getMediaButtonPreferences().get(1).icon == CommandButton.ICON_THUMB_UP_FILLED);
        // Exactly one request reached the votes endpoint.
        assertEquals(1, Station.count("/api/votes"));

        // A thumb-down after a like is refused without a new request.
        vote(0, "Вы уже оценили эту песню");
        assertEquals(1, Station.count("/api/votes"));

        // Liking again cancels the vote, which is a second request, and the icon turns unfilled
        // again.
        vote(1, "Оценка отменена");
        assertEquals(2, Station.count("/api/votes"));
        assertEquals(CommandButton.ICON_THUMB_UP_UNFILLED, browser.getMediaButtonPreferences().get(1).icon);

        // Six seconds on, the notice gives way to the artist again, so the next vote's notice can
        // be told apart.
        later(6);
        waitFor(() -> "Nora Vale".equals(artist()));
        vote(0, "👎 Голос учтён");
        assertEquals(CommandButton.ICON_THUMB_DOWN_FILLED, browser.getMediaButtonPreferences().get(0).icon);
    }

    @Test
    public void voteRefusals() {
        startService();
        waitFor(() -> "a1".equals(prefs.getString(RadioService.PREF_ACTIVE_ENTRY_ID, "")));
        // Off live the refusal waits for live to show; nothing is sent.
        await(browser.sendCustomCommand(browser.getMediaButtonPreferences().get(1).sessionCommand,
                Bundle.EMPTY));
        assertEquals(0, Station.count("/api/votes"));

        browser.play();
        waitFor(this::onLive);
        // The poll that live's start set off must not see the next song.
        waitFor(() -> {
            try {
                java.lang.reflect.Field inFlight = RadioService.class.getDeclaredField("pollInFlight");
                inFlight.setAccessible(true);
                return !inFlight.getBoolean(service.get());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // The song changes on the station but the service has not polled yet, so the vote is
        // refused as the song having changed.
        Station.control("next");
        vote(1, "Песня сменилась");
        Station.control("site-down");
        vote(1, "Голос не отправлен");
        // After reset the vote goes through; then the local record is removed and the site's
        // answer alone refuses the repeat.
        Station.control("reset");
        vote(1, "👍 Голос учтён");
        // With the vote forgotten here, the site still knows it.
        prefs.edit().remove("voted_entry_id").commit();
        vote(1, "Вы уже оценили эту песню");
        // Two requests in total across the refusals, the accepted vote and the repeat.
        assertEquals(2, Station.count("/api/votes"));
    }

    @Test
    public void qualityFromIntentAndFromCarItems() {
        playToLive("Silver Morning");
        // Quality 320 switches live to the MP3 stream, stores "320" and keeps the song metadata.
        service.withIntent(new Intent(app, RadioService.class)
                .setAction(RadioService.ACTION_SET_QUALITY)
                .putExtra(RadioService.EXTRA_QUALITY, RadioService.QUALITY_320)).startCommand(0, 1);
        waitFor(() -> onLive() && address().endsWith("/live.mp3"));
        assertEquals("320", prefs.getString(RadioService.PREF_QUALITY, ""));
        assertEquals("Nora Vale", artist());

        // Choosing a quality item from the browse tree also switches and stores the quality.
        browser.setMediaItem(new MediaItem.Builder().setMediaId("live_32").build());
        waitFor(() -> onLive() && address().endsWith("/aacplus/32k/prog.m3u8"));
        assertEquals("32", prefs.getString(RadioService.PREF_QUALITY, ""));
    }

    private static List<String> ids(LibraryResult<ImmutableList<MediaItem>> result) {
        List<String> ids = new ArrayList<>();
        for (MediaItem item : result.value) {
            ids.add(item.mediaId);
        }
        return ids;
    }

    @Test
    public void carBrowseTree() {
        startService();
        assertEquals("root", await(browser.getLibraryRoot(null)).value.mediaId);
        // Root order is live, latest episode, news group, two sections, then the quality folder.
        assertEquals(Arrays.asList("live_64", "od:latest", "grp:news", "sec:programs", "sec:ads",
                "folder_quality"), ids(await(browser.getChildren("root", 0, 50, null))));
        assertEquals(Arrays.asList("live_320", "live_32"),
                ids(await(browser.getChildren("folder_quality", 0, 50, null))));
        LibraryResult<ImmutableList<MediaItem>> news = await(browser.getChildren("grp:news", 0, 50, null));
        assertEquals(Arrays.asList("sec:news-48h", "sec:news-week"), ids(news));
        // Subtitles give each section's entry count with the Russian plural form for the number.
        assertEquals("2 записей", String.valueOf(news.value.get(0).mediaMetadata.subtitle));
        assertEquals("1 запись", String.valueOf(news.value.get(1).mediaMetadata.subtitle));
        assertEquals(Arrays.asList("od:programs:prog:harbor:7", "od:programs:prog-lighthouse-3"),
                ids(await(browser.getChildren("sec:programs", 0, 50, null))));
        // An unknown parent yields an empty list, not an error.
        assertEquals(Arrays.asList(), ids(await(browser.getChildren("elsewhere", 0, 50, null))));

        MediaItem episode = await(browser.getItem("od:programs:prog:harbor:7")).value;
        assertEquals("Гавань", String.valueOf(episode.mediaMetadata.title));
        // An episode's subtitle joins its number and duration.
        assertEquals("Выпуск 7 · 30:00", String.valueOf(episode.mediaMetadata.subtitle));
        assertEquals("https://radio-station.example/live.mp3", await(browser.getItem("live_320"))
                .value.localConfiguration.uri.toString());
        // Unknown episode or item ids both give ERROR_BAD_VALUE.
        assertEquals(SessionError.ERROR_BAD_VALUE, await(browser.getItem("od:programs:none")).resultCode);
        assertEquals(SessionError.ERROR_BAD_VALUE, await(browser.getItem("nothing")).resultCode);
    }

    @Test
    public void episodesPlayThenLiveAndUnknownFallsBack() {
        startService();
        // An episode id that no longer exists falls back to the welcome item.
        browser.setMediaItem(new MediaItem.Builder().setMediaId("od:news-48h:gone").build());
        waitFor(() -> "welcome".equals(browser.getCurrentMediaItem().mediaId));

        // od:latest resolves to the newest news audio; once it plays out, live follows without the
        // welcome clip.
        browser.setMediaItem(new MediaItem.Builder().setMediaId("od:latest").build());
        waitFor(() -> "od:latest".equals(browser.getCurrentMediaItem().mediaId));
        assertTrue(address().endsWith("/audio/news-0412-08.mp3"));
        browser.play();
        waitFor(this::onLive);
        assertEquals(1, Station.count("/audio/news-0412-08.mp3"));
        assertEquals(0, Station.count("/assets/welcome.mp3"));
    }

    @Test
    public void failedWelcomeGoesLiveAndLiveErrorsRetryWithDoublingDelays() {
        // With the welcome missing, playback has to go on to live anyway.
        Station.control("welcome-missing");
        playToLive("Silver Morning");

        Station.control("site-down");
        browser.setMediaItem(new MediaItem.Builder().setMediaId("live_64").build());
        int seen = Station.count(PLAYLIST_64);
        waitFor(() -> Station.count(PLAYLIST_64) == seen + 1 && browser.getPlaybackState() == Player.STATE_IDLE);
        // After the first failure the retry delay doubles from one second and is capped at 30: for
        // each delay, 100 ms short of it nothing is fetched, and at the delay exactly one more
        // request fails.
        for (long delay : new long[]{1, 2, 4, 8, 16, 30, 30}) {
            int before = Station.count(PLAYLIST_64);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(delay * 1000 - 100));
            assertEquals(before, Station.count(PLAYLIST_64));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            waitFor(() -> Station.count(PLAYLIST_64) == before + 1
                    && browser.getPlaybackState() == Player.STATE_IDLE);
        }
        // Once the site is back, the next 30-second retry reaches live.
        Station.control("reset");
        later(30);
        waitFor(this::onLive);
    }

    @Test
    public void stalledBufferingReconnectsAfter25Seconds() {
        // The stream answers but sends no audio, so playback stays buffering after one playlist
        // request.
        Station.control("stream-silent");
        startService();
        browser.play();
        waitFor(() -> "live".equals(browser.getCurrentMediaItem().mediaId)
                && Station.count(PLAYLIST_64) == 1);
        // At 24 seconds no reconnect has happened yet; after 12 more seconds, past 25, the
        // playlist is requested a second time.
        later(24);
        assertEquals(1, Station.count(PLAYLIST_64));
        later(12);
        waitFor(() -> Station.count(PLAYLIST_64) == 2);
    }

    @Test
    public void carClientIsRecordedAndReported() {
        startService();
        assertEquals("", prefs.getString(RadioService.PREF_LAST_AUTO_PKG, ""));
        // The wrapper reports the car app's package name, so the session sees a car client
        // connect.
        Context car = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.google.android.projection.gearhead";
            }
        };
        connect(car);
        assertEquals("com.google.android.projection.gearhead",
                prefs.getString(RadioService.PREF_LAST_AUTO_PKG, ""));
        // Diagnostics reports that connection as zero minutes ago together with its package.
        assertTrue(Diagnostics.run(app, 1, "1.0", "64", "остановлен").contains(
                "Последнее подключение Android Auto: 0 мин назад (com.google.android.projection.gearhead)"));
    }

    @Test
    public void stationNameJoinsTheArtistLine() {
        playToLive("Silver Morning");
        // Only the preference changes; the artist line follows it in both directions without a
        // replay.
        prefs.edit().putBoolean(RadioService.PREF_STATION_IN_TEXT, true).apply();
        waitFor(() -> "Nora Vale · Морская Волна".equals(artist()));
        prefs.edit().putBoolean(RadioService.PREF_STATION_IN_TEXT, false).apply();
        waitFor(() -> "Nora Vale".equals(artist()));
    }
}
