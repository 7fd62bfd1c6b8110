/*
 * Plays a station's live internet stream, preceded by a welcome clip, through an ExoPlayer that a
 * Media3 library session exposes to media controllers and car browsers. A main-thread loop watches
 * for stalled buffering and hands air-history polls to a single network thread. Each poll parses
 * the song on air and the recent songs, looks up covers through the iTunes search API, saves the
 * results in shared preferences and posts new metadata back to main. Like and dislike session
 * commands send votes to the station's API, and a preference listener keeps the thumb buttons and
 * the shown artist line in step with the stored vote state. Stream quality (32, 64 or 320) comes
 * from a start intent, car browse items or saved preferences. Browsing also lists on-demand
 * catalog sections whose episodes are queued ahead of the live item.
 */
package com.jalsalia.radio;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.CommandButton;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionError;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The player is built in onCreate, so its listener callbacks arrive on the main looper, beside the
 * refresh, retry and notice runnables. readTrack and coverArt run on the network thread and write
 * currentEntry, currentArtworkUrl, the coverArt* fields, lastCoverFailUrl, pollHealthy and
 * pollFailures there.
 */
public final class RadioService extends MediaLibraryService implements Player.Listener {
    /**
     * Base URL that every stream path, the welcome clip, the air-history request and the vote
     * request are appended to. It is package-private rather than private.
     */
    static final String SITE = "https://radio-station.example";
    /**
     * Media ids of the two playlist entries. isLive and onMediaItemTransition compare the current
     * item's id with LIVE, so a live item only counts as live when it is built through item(LIVE,
     * ...). Browse items with other ids are converted before they reach the player.
     */
    private static final String WELCOME = "welcome";
    private static final String LIVE = "live";
    /**
     * Buffering that has lasted at least this long, measured from bufferingSince, counts as a
     * stall. Two stall reconnects must also be at least this far apart.
     */
    private static final long STALL_MS = 25_000L;

    /**
     * Station name, used as the fallback artist and title and in album and display labels.
     */
    private static final String STATION = "Морская Волна";
    /**
     * Holds a 32-character hex voter id that is sent as the preview_voter cookie. vote() replaces
     * it when it is missing or has any other length, and finishVote replaces it after a cancelled
     * vote.
     */
    private static final String PREF_VOTER_ID = "preview_voter_id";
    /**
     * The last confirmed vote: which entry, which choice (like, dislike, or empty after a cancel)
     * and which server status. These values only apply while the stored entry equals
     * PREF_ACTIVE_ENTRY_ID.
     */
    private static final String PREF_VOTED_ENTRY_ID = "voted_entry_id";
    private static final String PREF_VOTED_CHOICE = "voted_choice";
    private static final String PREF_VOTED_STATUS = "voted_status";
    /**
     * How long a vote notice replaces the artist line before clearVoteNotice restores it.
     */
    private static final long VOTE_NOTICE_MS = 5_000L;
    /**
     * Custom session command actions. onConnect grants them to every controller, and
     * onCustomCommand maps them to vote("like") and vote("dislike").
     */
    private static final String COMMAND_LIKE = "com.jalsalia.radio.VOTE_LIKE";
    private static final String COMMAND_DISLIKE = "com.jalsalia.radio.VOTE_DISLIKE";
    public static final String PREFS_NAME = "radio_tenerife_prefs";
    /**
     * Start-command action handled in onStartCommand. The quality is read from EXTRA_QUALITY and
     * normalized before it is applied.
     */
    public static final String ACTION_SET_QUALITY = "com.jalsalia.radio.SET_QUALITY";
    /**
     * In this class the saved quality is written only through persistQuality, which normalizes it
     * first.
     */
    public static final String PREF_QUALITY = "stream_quality";
    /**
     * JSON array of at most MAX_HISTORY_SONGS songs, each with id, author, title, ts, artworkUrl
     * and itunesUrl, kept in the order the server lists them.
     */
    public static final String PREF_HISTORY_JSON = "last_air_history_json";
    /**
     * The PREF_ACTIVE_* keys describe the song on air as of the last successful poll. readTrack
     * writes them together with PREF_HISTORY_JSON in a single apply().
     */
    public static final String PREF_ACTIVE_ENTRY_ID = "active_entry_id";
    public static final String PREF_ACTIVE_VOTE_ID = "active_vote_id";
    public static final String PREF_ACTIVE_VOTE_AT = "active_vote_at";
    public static final String PREF_ACTIVE_IS_JINGLE = "active_is_jingle";
    public static final String PREF_ACTIVE_ARTWORK_URL = "active_artwork_url";
    public static final String PREF_ACTIVE_TITLE = "active_title";
    public static final String PREF_ACTIVE_ARTIST = "active_artist";
    // Последний подключившийся автомобильный клиент и время его подключения
    public static final String PREF_LAST_AUTO_PKG = "last_auto_pkg";
    /**
     * Milliseconds from System.currentTimeMillis(), written in noteController.
     */
    public static final String PREF_LAST_AUTO_AT = "last_auto_at";
    /**
     * When true, refreshLiveItem appends the station name to the artist line, and voteListener
     * re-renders the live item whenever this value changes.
     */
    public static final String PREF_STATION_IN_TEXT = "station_in_text";
    /**
     * Broadcast sent after every successful poll and every vote result. It is limited to this
     * app's package through setPackage.
     */
    public static final String ACTION_HISTORY_UPDATED = "com.jalsalia.radio.HISTORY_UPDATED";

    /**
     * The quality values double as the switch keys in streamPathForQuality: 32 and 64 select AAC+
     * HLS playlists, and 320 selects a single MP3 stream.
     */
    public static final String QUALITY_32 = "32";
    public static final String QUALITY_64 = "64";
    public static final String QUALITY_320 = "320";
    /**
     * Keys of the extras bundle that readTrack attaches to the live metadata. EXTRA_QUALITY is
     * different: it is read from the ACTION_SET_QUALITY intent.
     */
    public static final String EXTRA_ENTRY_ID = "entryId";
    public static final String EXTRA_VOTE_ID = "voteId";
    public static final String EXTRA_VOTE_AT = "voteAt";
    public static final String EXTRA_IS_JINGLE = "isJingle";
    public static final String EXTRA_QUALITY = "quality";

    /**
     * Browse tree ids. The root lists live_64, the news group, section folders prefixed "sec:" and
     * the quality folder, which holds live_320 and live_32.
     */
    private static final String AUTO_ROOT_ID = "root";
    private static final String AUTO_GROUP_NEWS = "grp:news";
    private static final String AUTO_FOLDER_QUALITY = "folder_quality";
    private static final String AUTO_SECTION_PREFIX = "sec:";
    /**
     * Playable browse ids. qualityFromAutoId maps each of them to its quality.
     */
    private static final String AUTO_ITEM_64 = "live_64";
    private static final String AUTO_ITEM_32 = "live_32";
    private static final String AUTO_ITEM_320 = "live_320";

    /**
     * Cap on the songs written to PREF_HISTORY_JSON. Jingles and untitled entries are skipped and
     * do not count toward it.
     */
    private static final int MAX_HISTORY_SONGS = 5;
    private static final int MAX_COVER_CACHE = 40;

    /**
     * Player and session calls are made on this main-thread handler, and network jobs post their
     * results back through it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs every poll, vote, catalog load and cover download in submission order,
     * so a slow request delays every job queued behind it.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Access-ordered LinkedHashMap, so reads count as use. Once a put brings it to 41 entries, the
     * least recently read or written entry is dropped. Callers guard it by synchronizing on the
     * map itself.
     */
    private final Map<String, CoverInfo> coverCache = new LinkedHashMap<String, CoverInfo>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CoverInfo> eldest) {
            return size() > MAX_COVER_CACHE;
        }
    };

    /**
     * Null before onCreate and after onDestroy. Main-thread callbacks check for null before using
     * it.
     */
    private ExoPlayer player;
    private MediaLibrarySession session;
    /**
     * Metadata of the song on air, without the vote notice or the station suffix. It is replaced
     * on main after each poll and reused whenever a live item is rebuilt, so a quality switch
     * keeps the current title and cover.
     */
    private MediaMetadata currentLiveMetadata;
    /** Written on main and, for car items beside episodes, on the network thread, hence volatile. */
    private volatile String currentQuality = QUALITY_64;
    /**
     * Entry id and artwork URL last applied, read and written only inside readTrack. A change in
     * either one marks the poll result as a new track.
     */
    private String currentEntry = "";
    private String currentArtworkUrl = "";
    /**
     * Station logo rendered by StationArt with no cover. When it is null, withLogo falls back to
     * the drawable resource URI.
     */
    private byte[] logoBytes;
    /**
     * Delay before the next live reconnect. It doubles after each error up to 30 s and returns to
     * 1 s once sound plays.
     */
    private int retryDelayMs = 1000;
    /**
     * Set on main before a poll is queued and cleared by the worker, so at most one air-history
     * poll is queued or running.
     */
    private volatile boolean pollInFlight = false;
    private SharedPreferences prefs;
    /**
     * Set to true once the live item is reached, sound plays live, or the welcome clip fails;
     * nothing sets it back to false. onSetMediaItems then starts at index 1 and skips the clip.
     */
    private boolean welcomeCompleted = false;

    /**
     * Blocks a second vote until finishVote has run for the first one. It is set and cleared on
     * main.
     */
    private boolean votePending = false;
    /**
     * Text shown in place of the artist while a notice is active; an empty string means no notice.
     */
    private String voteNotice = "";
    /**
     * elapsedRealtime at which buffering began, or 0 when the player is in any other state.
     */
    private long bufferingSince = 0L;
    /**
     * elapsedRealtime of the last stall reconnect, which keeps reconnects at least STALL_MS apart.
     */
    private long lastStallFixAt = 0L;
    /**
     * pollHealthy and pollFailures make polling log only on transitions: the first failure after a
     * success, and the first success after failures, which reports the failure count.
     */
    private boolean pollHealthy = true;
    private int pollFailures = 0;
    /**
     * Last cover URL whose failure was logged, so a URL that keeps failing is logged once rather
     * than on every poll.
     */
    private String lastCoverFailUrl = "";
    /**
     * Single-slot cache of the last rendered cover: coverArtBytes belongs to coverArtUrl. A failed
     * download leaves the previous slot in place.
     */
    private byte[] coverArtBytes;
    private String coverArtUrl = "";
    /**
     * Posted VOTE_NOTICE_MS after a notice. It clears the notice and rebuilds the live item, so
     * the real artist line returns.
     */
    private final Runnable clearVoteNotice = () -> {
        voteNotice = "";
        refreshLiveItem();
    };

    /**
     * Both updates are posted to main. PREF_ACTIVE_ENTRY_ID is included because a new song changes
     * votedChoiceForCurrentSong and therefore which thumb looks filled.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener voteListener = (sharedPreferences, key) -> {
        if (PREF_STATION_IN_TEXT.equals(key)) {
            main.post(this::refreshLiveItem);
        } else if (PREF_VOTED_ENTRY_ID.equals(key)
                || PREF_VOTED_STATUS.equals(key)
                || PREF_VOTED_CHOICE.equals(key)
                || PREF_ACTIVE_ENTRY_ID.equals(key)) {
            main.post(this::updateVoteButtons);
        }
    };

    /**
     * Reconnects only while playback is still wanted. seekToDefaultPosition moves to the stream's
     * default position before prepare re-opens it.
     */
    private final Runnable retry = () -> {
        if (player != null && player.getPlayWhenReady()) {
            player.seekToDefaultPosition();
            player.prepare();
        }
    };

    /**
     * Self-rescheduling loop started in onCreate. It stops on its own when player is null, and
     * onDestroy removes it with every other main callback.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (player == null) {
                return;
            }
            checkStall();
            triggerTrackPoll();
            // Runs every 5 s while live audio plays and every 12 s otherwise (paused, buffering or
            // on the clip). Because buffering is not playing, a stall is noticed between 25 and 37
            // s after buffering starts.
            long delay = player.isPlaying() && isLive() ? 5000L : 12000L;
            main.postDelayed(this, delay);
        }
    };

    /**
     * Order matters. prefs is loaded before currentQuality is read, logoBytes is rendered before
     * withLogo uses it, the player's playlist is set before the session wraps the player, and the
     * refresh loop is started last.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        DiagLog.init(this);
        DiagLog.i("Служба", "запуск службы радио");
        // currentQuality must be set before the playlist below is built, because
        // buildLiveMediaItem reads it for the stream path.
        currentQuality = normalizeQuality(prefs.getString(PREF_QUALITY, QUALITY_64));
        logoBytes = StationArt.render(this, null);
        currentLiveMetadata = withLogo(new MediaMetadata.Builder()
                .setTitle("Прямой эфир")
                .setArtist(STATION)
                .setAlbumTitle("105 FM")).build();

        DefaultMediaNotificationProvider notificationProvider =
                new DefaultMediaNotificationProvider.Builder(this).build();
        notificationProvider.setSmallIcon(R.drawable.ic_station_mono);
        setMediaNotificationProvider(notificationProvider);

        player = new ExoPlayer.Builder(this)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(), true)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_LOCAL)
                .build();
        player.addListener(this);
        // The playlist is welcome at index 0 and live at index 1. applyQuality and readTrack
        // replace index 1 while the clip plays, on the basis of this layout.
        player.setMediaItems(Arrays.asList(buildWelcomeMediaItem(), buildLiveMediaItem(currentLiveMetadata)));

        // Tapping the session, for example from the media notification, opens MainActivity.
        // FLAG_IMMUTABLE is set because the intent needs no later changes.
        PendingIntent sessionActivity = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        session = new MediaLibrarySession.Builder(this, player, libraryCallback)
                .setSessionActivity(sessionActivity)
                .setMediaButtonPreferences(voteButtons())
                .build();
        prefs.registerOnSharedPreferenceChangeListener(voteListener);

        // The first refresh runs on the next pass of the main loop, which triggers the first
        // air-history poll without waiting 5 s.
        main.post(refresh);
    }

    /**
     * Only ACTION_SET_QUALITY is handled here. Any other intent, or a null one, goes straight to
     * the library service's handling.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_SET_QUALITY.equals(intent.getAction())) {
            applyQuality(normalizeQuality(intent.getStringExtra(EXTRA_QUALITY)));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every controller receives the same session; acceptance and the allowed commands are decided
     * in libraryCallback.onConnect.
     */
    @Override
    public MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    /**
     * Reaching the live item, whether the clip ended or a controller skipped it, marks the clip as
     * done for later onSetMediaItems calls.
     */
    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        DiagLog.i("Плеер", "элемент: " + (mediaItem == null ? "нет" : mediaItem.mediaId));
        if (mediaItem != null && LIVE.equals(mediaItem.mediaId)) {
            welcomeCompleted = true;
        }
    }

    /**
     * Every other state resets the timestamp to 0, so checkStall stops. Entering buffering again
     * restarts the 25 s count from that moment.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        DiagLog.i("Плеер", "состояние: " + stateName(playbackState));
        bufferingSince = playbackState == Player.STATE_BUFFERING ? SystemClock.elapsedRealtime() : 0L;
    }

    /**
     * Clip errors and live errors are handled differently. A clip error moves on to live at once,
     * while a live error schedules a retry with backoff.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        DiagLog.e("Плеер", "ошибка " + error.getErrorCodeName()
                + " (" + (isLive() ? "эфир" : "ролик") + "): " + error.getMessage(), error.getCause());

        // A failed welcome clip is skipped by jumping to index 1, the live item. playWhenReady is
        // read before and restored after prepare, so a paused player stays paused.
        if (!isLive()) {
            welcomeCompleted = true;
            boolean shouldPlay = player.getPlayWhenReady();
            player.seekToDefaultPosition(1);
            player.prepare();
            player.setPlayWhenReady(shouldPlay);
            return;
        }

        // Removing the pending retry first keeps only one retry queued. Repeated errors wait 1, 2,
        // 4, 8 and 16 s, and after that 30 s each time. Nothing is scheduled while playback is not
        // wanted.
        main.removeCallbacks(retry);
        if (player.getPlayWhenReady()) {
            main.postDelayed(retry, retryDelayMs);
            retryDelayMs = Math.min(30_000, retryDelayMs * 2);
        }
    }

    /**
     * Sound resets the retry backoff for any item, but only live sound marks the clip as done and
     * polls at once.
     */
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        DiagLog.i("Плеер", isPlaying ? "звук пошёл" : "звук остановлен");
        if (isPlaying) {
            retryDelayMs = 1000;
            if (isLive()) {
                welcomeCompleted = true;
                // Polls immediately when live sound starts, so the title updates without waiting
                // for the next refresh tick.
                triggerTrackPoll();
            }
        }
    }

    /**
     * Normalizes the quality, sets currentQuality and saves it, but does not touch the player;
     * items built afterwards pick up the new stream path. prefs is null only before onCreate.
     */
    private void persistQuality(String quality) {
        currentQuality = normalizeQuality(quality);
        if (prefs != null) {
            prefs.edit().putString(PREF_QUALITY, currentQuality).apply();
        }
    }

    /**
     * The same quality is a no-op, so repeated intents do not rebuild the item. The rebuilt live
     * item reuses currentLiveMetadata, so the title and cover carry over to the new stream.
     */
    private void applyQuality(String quality) {
        if (quality.equals(currentQuality)) {
            return;
        }
        DiagLog.i("Служба", "качество потока: " + currentQuality + " → " + quality);
        persistQuality(quality);
        if (player == null) {
            return;
        }
        MediaItem replacement = buildLiveMediaItem(currentLiveMetadata);
        // While the clip plays, only the queued live item at index 1 is swapped, so the clip keeps
        // playing. If the playlist holds a single item, nothing is replaced.
        if (!isLive()) {
            if (player.getMediaItemCount() > 1) {
                player.replaceMediaItem(1, replacement);
            }
            return;
        }
        // Replaces the live item at the current index. When playback was wanted, prepare and play
        // are called after the swap so the new stream starts.
        boolean shouldPlay = player.getPlayWhenReady();
        int index = player.getCurrentMediaItemIndex();
        player.replaceMediaItem(index, replacement);
        if (shouldPlay) {
            player.prepare();
            player.play();
        }
    }

    /** Пункт прямого эфира заданного качества для автомобиля. */
    private MediaItem buildAutoItem(String mediaId, String title, String subtitle, String quality) {
        // The URI comes from the quality argument rather than currentQuality. onAddMediaItems and
        // onSetMediaItems replace this browse id with a LIVE item before it reaches the player.
        return new MediaItem.Builder()
                .setMediaId(mediaId)
                .setUri(SITE + streamPathForQuality(quality))
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(title)
                        .setSubtitle(subtitle)
                        .setArtist(STATION + " · 105 FM")
                        .setArtworkUri(logoUri())
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                        .build())
                .build();
    }

    /**
     * Пункт качества сохраняет выбор и даёт прямой эфир; «welcome» — приветственный
     * ролик, всё остальное — прямой эфир.
     */
    private MediaItem resolveAutoMediaItem(MediaItem requested) {
        // Example: live_320 saves 320 and returns a LIVE item for /live.mp3. Any id that is
        // neither a quality id nor WELCOME also becomes the live item at the current quality.
        String requestedQuality = qualityFromAutoId(requested.mediaId);
        if (requestedQuality != null) {
            persistQuality(requestedQuality);
            return buildLiveMediaItem(currentLiveMetadata);
        }
        if (WELCOME.equals(requested.mediaId)) {
            return buildWelcomeMediaItem();
        }
        return buildLiveMediaItem(currentLiveMetadata);
    }

    /**
     * Returns null for every id that is not one of the three quality items, WELCOME and catalog
     * ids included.
     */
    @Nullable
    private static String qualityFromAutoId(String mediaId) {
        if (AUTO_ITEM_32.equals(mediaId)) {
            return QUALITY_32;
        }
        if (AUTO_ITEM_320.equals(mediaId)) {
            return QUALITY_320;
        }
        if (AUTO_ITEM_64.equals(mediaId)) {
            return QUALITY_64;
        }
        return null;
    }

    /** Опрос истории эфира в фоне, не больше одного запроса одновременно. */
    private void triggerTrackPoll() {
        // The check and the set both happen on main. The finally clears the flag on the worker
        // even if readTrack throws, so one failed poll does not block later ones.
        if (pollInFlight) {
            return;
        }
        pollInFlight = true;
        network.execute(() -> {
            try {
                readTrack();
            } finally {
                pollInFlight = false;
            }
        });
    }

    /**
     * False when there is no player or no current item; otherwise true only when the current
     * item's id is LIVE.
     */
    private boolean isLive() {
        if (player == null) {
            return false;
        }
        MediaItem current = player.getCurrentMediaItem();
        return current != null && LIVE.equals(current.mediaId);
    }

    private String currentStreamPath() {
        return streamPathForQuality(currentQuality);
    }

    /**
     * Unrecognized values fall through to the 64k playlist. A null argument throws from the String
     * switch, so callers pass constants or currentQuality, which is always normalized.
     */
    static String streamPathForQuality(String quality) {
        switch (quality) {
            case QUALITY_32: return "/aacplus/32k/prog.m3u8";
            case QUALITY_320: return "/live.mp3";
            case QUALITY_64:
            default: return "/aacplus/64k/prog.m3u8";
        }
    }

    /**
     * Anything other than exactly "32" or "320", null included, becomes "64"; for example, "128"
     * becomes "64".
     */
    public static String normalizeQuality(String quality) {
        if (QUALITY_32.equals(quality)) {
            return QUALITY_32;
        }
        if (QUALITY_320.equals(quality)) {
            return QUALITY_320;
        }
        return QUALITY_64;
    }

    /**
     * The clip always shows the logo and the station name, never song metadata.
     */
    private MediaItem buildWelcomeMediaItem() {
        MediaMetadata metadata = withLogo(new MediaMetadata.Builder()
                .setTitle("Приветственный ролик")
                .setArtist(STATION)).build();
        return item(WELCOME, "/assets/welcome.mp3", metadata);
    }

    /**
     * The stream path is read from currentQuality at call time, so an item rebuilt after
     * persistQuality points at the new stream.
     */
    private MediaItem buildLiveMediaItem(MediaMetadata metadata) {
        return item(LIVE, currentStreamPath(), metadata);
    }

    /**
     * All of the player's own items are built here: the URI is SITE plus the path, and the media
     * id is what isLive checks.
     */
    private static MediaItem item(String id, String path, MediaMetadata metadata) {
        return new MediaItem.Builder()
                .setMediaId(id)
                .setUri(SITE + path)
                .setMediaMetadata(metadata)
                .build();
    }

    /**
     * Runs on the network thread. It fetches air history, takes the first entry as the song on air
     * and builds the history list. It resolves covers, saves everything to prefs and downloads the
     * cover image. Then it posts the new metadata, button refresh and history broadcast to main.
     * Any exception turns the whole poll into a failure.
     */
    private void readTrack() {
        try {
            JSONObject root = new JSONObject(get(SITE + "/api/air-history"));
            JSONArray airHistory = root.getJSONArray("results");
            // Success is recorded as soon as the results array parses, even when it is empty, and
            // an empty list changes nothing else.
            notePollSuccess();
            if (airHistory.length() == 0) {
                return;
            }

            JSONObject airCurrent = airHistory.getJSONObject(0);
            String entryId = airCurrent.optString("id", "");
            boolean isJingle = isJingle(airCurrent);
            String artist = airCurrent.optString("author", "").trim();
            String title = airCurrent.optString("title", "").trim();

            // Missing author or title is filled from the "Artist - Title" metadata string.
            // Example: metadata "A - B" with an empty author gives artist "A", while an existing
            // title is kept.
            if ((artist.isEmpty() || title.isEmpty()) && airCurrent.has("metadata")) {
                String[] parsed = splitMetadata(airCurrent.optString("metadata", ""));
                if (title.isEmpty()) {
                    title = parsed[1];
                }
                if (artist.isEmpty()) {
                    artist = parsed[0];
                }
            }

            // A jingle always shows the station name as its title and a fixed jingle label as its
            // artist. Otherwise an empty title or artist falls back to a generic live title or the
            // station name.
            if (isJingle) {
                title = STATION;
            } else if (title.isEmpty()) {
                title = "Прямой эфир";
            }

            if (isJingle) {
                artist = "Джингл станции";
            } else if (artist.isEmpty()) {
                artist = STATION;
            }

            // Jingles never get a vote id. A JSON null reads back here as the text "null" and is
            // treated as no vote id, which makes vote() refuse.
            String voteId = isJingle ? "" : airCurrent.optString("voteId", "");
            if ("null".equalsIgnoreCase(voteId)) {
                voteId = "";
            }
            // 0 when absent; postVote then sends the current time instead.
            long voteAt = airCurrent.optLong("voteAt", 0L);

            // Walks the entries in server order and keeps at most 5 songs. Jingles are skipped,
            // and a missing author is stored as the station name.
            JSONArray history = new JSONArray();
            for (int i = 0; i < airHistory.length() && history.length() < MAX_HISTORY_SONGS; i++) {
                JSONObject entry = airHistory.getJSONObject(i);
                if (isJingle(entry)) {
                    continue;
                }
                String historyArtist = entry.optString("author", "").trim();
                String historyTitle = entry.optString("title", "").trim();
                if ((historyArtist.isEmpty() || historyTitle.isEmpty()) && entry.has("metadata")) {
                    String[] parsed = splitMetadata(entry.optString("metadata", ""));
                    if (historyArtist.isEmpty()) {
                        historyArtist = parsed[0];
                    }
                    if (historyTitle.isEmpty()) {
                        historyTitle = parsed[1];
                    }
                }
                // An entry with no title even after the metadata fallback is left out of history.
                if (historyTitle.isEmpty()) {
                    continue;
                }
                // Each history song gets its own cover lookup. The cache makes repeats cheap on
                // later polls, but a first poll can make up to six iTunes requests in a row.
                CoverInfo historyCover = findCoverInfo(historyArtist, historyTitle);
                JSONObject song = new JSONObject();
                song.put("id", entry.optString("id", ""));
                song.put("author", historyArtist.isEmpty() ? STATION : historyArtist);
                song.put("title", historyTitle);
                song.put("ts", entry.optLong("ts", 0L));
                song.put("artworkUrl", historyCover != null && historyCover.artworkUrl != null ? historyCover.artworkUrl : "");
                song.put("itunesUrl", historyCover != null && historyCover.itunesUrl != null ? historyCover.itunesUrl : "");
                history.put(song);
            }

            CoverInfo coverInfo = isJingle ? null : findCoverInfo(artist, title);
            String artwork = "";
            // Only https artwork URLs are used for the song on air; anything else leaves the cover
            // empty.
            if (coverInfo != null && coverInfo.artworkUrl != null && coverInfo.artworkUrl.startsWith("https://")) {
                artwork = coverInfo.artworkUrl;
            }
            // Prefs are written before the image download below, so listeners see the new song
            // without waiting for the cover.
            if (prefs != null) {
                prefs.edit()
                        .putString(PREF_HISTORY_JSON, history.toString())
                        .putString(PREF_ACTIVE_ENTRY_ID, entryId)
                        .putString(PREF_ACTIVE_VOTE_ID, voteId)
                        .putLong(PREF_ACTIVE_VOTE_AT, voteAt)
                        .putBoolean(PREF_ACTIVE_IS_JINGLE, isJingle)
                        .putString(PREF_ACTIVE_ARTWORK_URL, artwork)
                        .putString(PREF_ACTIVE_TITLE, title)
                        .putString(PREF_ACTIVE_ARTIST, artist)
                        .apply();
            }

            // A failed or oversized download clears artwork here. The next poll tries again, and
            // if it succeeds the changed URL marks the track as new so the cover appears.
            byte[] artworkBytes = coverArt(artwork);
            if (artworkBytes == null) {
                artwork = "";
            }
            // Example: the same entry with the cover going from "" to a URL counts as new, and so
            // does a different entry with no cover. The same entry and the same URL do not.
            boolean isNewTrack = !entryId.equals(currentEntry)
                    || !Objects.equals(artwork, currentArtworkUrl);
            currentEntry = entryId;
            currentArtworkUrl = artwork;
            if (isNewTrack) {
                DiagLog.i("Эфир", "песня: " + artist + " — " + title
                        + (isJingle ? " (джингл)" : "")
                        + (artworkBytes != null ? ", обложка есть" : ", обложки нет")
                        + (voteId.isEmpty() ? ", голосование недоступно" : ", голосование доступно"));
            }

            // The vote target travels in the metadata extras, with an empty voteId for jingles.
            Bundle voteBundle = new Bundle();
            voteBundle.putString(EXTRA_ENTRY_ID, entryId);
            voteBundle.putString(EXTRA_VOTE_ID, voteId);
            voteBundle.putLong(EXTRA_VOTE_AT, voteAt);
            voteBundle.putBoolean(EXTRA_IS_JINGLE, isJingle);

            MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtist(artist)
                    .setAlbumTitle(STATION + " · 105 FM")
                    .setExtras(voteBundle);
            if (artworkBytes != null) {
                metadata.setArtworkData(artworkBytes, MediaMetadata.PICTURE_TYPE_FRONT_COVER);
            } else {
                withLogo(metadata);
            }

            final MediaMetadata updatedMetadata = metadata.build();
            // Runs on main. Player items change only for a new track or cover, so an unchanged
            // poll leaves the items alone, while the buttons and the broadcast are refreshed after
            // every successful poll.
            main.post(() -> {
                currentLiveMetadata = updatedMetadata;
                if (player != null && isNewTrack) {
                    // While live plays, the current item is rebuilt with notice and suffix
                    // handling. While the clip plays, the queued live item at index 1 gets the
                    // plain metadata.
                    if (isLive()) {
                        refreshLiveItem();
                    } else if (player.getMediaItemCount() > 1) {
                        player.replaceMediaItem(1, buildLiveMediaItem(updatedMetadata));
                    }
                    player.setPlaylistMetadata(updatedMetadata);
                }
                updateVoteButtons();
                Intent historyUpdate = new Intent(ACTION_HISTORY_UPDATED);
                historyUpdate.setPackage(getPackageName());
                sendBroadcast(historyUpdate);
            });
        } catch (Exception e) {
            notePollFailure(e);
        }
    }

    /**
     * URI of the station drawable inside this app's own package, used where artwork is linked
     * rather than embedded.
     */
    private Uri logoUri() {
        return Uri.parse("android.resource://" + getPackageName() + "/drawable/station");
    }

    /**
     * Embeds the rendered logo bytes when they exist, and otherwise links the drawable resource.
     * It returns the same builder so it can be chained.
     */
    private MediaMetadata.Builder withLogo(MediaMetadata.Builder builder) {
        if (logoBytes != null) {
            return builder.setArtworkData(logoBytes, MediaMetadata.PICTURE_TYPE_FRONT_COVER);
        }
        return builder.setArtworkUri(logoUri());
    }

    /**
     * Downloads a cover, decodes it and renders it through StationArt. An empty URL returns null
     * without any network call, and the same URL as the last success returns the cached bytes.
     */
    private byte[] coverArt(String artworkUrl) {
        if (artworkUrl.isEmpty()) {
            return null;
        }
        if (artworkUrl.equals(coverArtUrl)) {
            return coverArtBytes;   // та же обложка — не качаем снова
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(artworkUrl).openConnection();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    // The download stops once it holds more than 1,048,576 bytes and returns null
                    // without caching.
                    if (output.size() > 1024 * 1024) {
                        return null;
                    }
                }
                // Bytes that are not a decodable image give a null bitmap, and so a null result.
                Bitmap source = BitmapFactory.decodeByteArray(output.toByteArray(), 0, output.size());
                if (source == null) {
                    return null;
                }
                byte[] result = StationArt.render(this, source);
                // The source bitmap is recycled right after rendering, because only the rendered
                // bytes are kept.
                source.recycle();
                // Only a non-null render replaces the single-slot cache, so the previous cover
                // stays cached after a failure.
                if (result != null) {
                    coverArtUrl = artworkUrl;
                    coverArtBytes = result;
                }
                return result;
            }
        } catch (Exception e) {
            // Logs once per failing URL; the same URL failing again stays silent.
            if (!artworkUrl.equals(lastCoverFailUrl)) {
                lastCoverFailUrl = artworkUrl;
                DiagLog.w("Обложка", "не удалось загрузить обложку: " + e);
            }
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Rebuilds the current live item with display changes layered over currentLiveMetadata, which
     * itself is not modified. Nothing happens unless live is playing, so the queued index 1 is not
     * touched here.
     */
    private void refreshLiveItem() {
        if (player == null || !isLive()) {
            return;
        }
        MediaMetadata shown = currentLiveMetadata;
        CharSequence artist = shown.artist;
        // A vote notice takes priority over the station suffix. Example: with the setting on and
        // artist "X", the line reads "X · " followed by the station name. The suffix is skipped
        // when the artist already is the station name.
        if (!voteNotice.isEmpty()) {
            shown = shown.buildUpon().setArtist(voteNotice).build();
        } else if (prefs.getBoolean(PREF_STATION_IN_TEXT, false)
                && artist != null
                && !STATION.contentEquals(artist)) {
            shown = shown.buildUpon().setArtist(artist + " · " + STATION).build();
        }
        player.replaceMediaItem(player.getCurrentMediaItemIndex(), buildLiveMediaItem(shown));
    }

    /**
     * Returns the stored choice only when it belongs to the active entry, and an empty string when
     * no entry is active or the vote was for an earlier song.
     */
    private String votedChoiceForCurrentSong() {
        String currentEntryId = prefs.getString(PREF_ACTIVE_ENTRY_ID, "");
        if (currentEntryId.isEmpty() || !currentEntryId.equals(prefs.getString(PREF_VOTED_ENTRY_ID, ""))) {
            return "";
        }
        return prefs.getString(PREF_VOTED_CHOICE, "");
    }

    /**
     * The filled icon shows the stored choice for the active song. Slots back and forward are
     * used, and onConnect removes the seek commands that would otherwise compete for those slots.
     */
    private ImmutableList<CommandButton> voteButtons() {
        String votedChoice = votedChoiceForCurrentSong();
        CommandButton dislike = new CommandButton.Builder(
                "dislike".equals(votedChoice) ? CommandButton.ICON_THUMB_DOWN_FILLED : CommandButton.ICON_THUMB_DOWN_UNFILLED)
                .setDisplayName("Не нравится")
                .setSessionCommand(new SessionCommand(COMMAND_DISLIKE, Bundle.EMPTY))
                .setSlots(CommandButton.SLOT_BACK)
                .build();
        CommandButton like = new CommandButton.Builder(
                "like".equals(votedChoice) ? CommandButton.ICON_THUMB_UP_FILLED : CommandButton.ICON_THUMB_UP_UNFILLED)
                .setDisplayName("Нравится")
                .setSessionCommand(new SessionCommand(COMMAND_LIKE, Bundle.EMPTY))
                .setSlots(CommandButton.SLOT_FORWARD)
                .build();
        return ImmutableList.of(dislike, like);
    }

    /**
     * Does nothing before the session exists or after the player is released.
     */
    private void updateVoteButtons() {
        if (session != null && player != null) {
            session.setMediaButtonPreferences(voteButtons());
        }
    }

    /**
     * Restarts the 5 s timer, so a second notice within the window replaces the first and gets its
     * own full 5 s. When live is not playing, refreshLiveItem shows nothing, but the notice still
     * clears later.
     */
    private void showVoteNotice(String notice) {
        voteNotice = notice;
        main.removeCallbacks(clearVoteNotice);
        refreshLiveItem();
        main.postDelayed(clearVoteNotice, VOTE_NOTICE_MS);
    }

    /**
     * Runs on main from onCustomCommand and decides between a new vote, a cancel and a refusal
     * notice. Only one request is in flight at a time, and the press is ignored while one is
     * pending.
     */
    private void vote(String choice) {
        if (votePending || player == null) {
            return;
        }
        String entryId = prefs.getString(PREF_ACTIVE_ENTRY_ID, "");
        String voteId = prefs.getString(PREF_ACTIVE_VOTE_ID, "");
        long voteAt = prefs.getLong(PREF_ACTIVE_VOTE_AT, 0L);
        // Voting needs live playback, an active entry and a vote id, and the active entry must not
        // be a jingle.
        if (!isLive() || entryId.isEmpty() || voteId.isEmpty() || prefs.getBoolean(PREF_ACTIVE_IS_JINGLE, false)) {
            showVoteNotice("Сейчас оценить нельзя");
            return;
        }
        String votedStatus = entryId.equals(prefs.getString(PREF_VOTED_ENTRY_ID, ""))
                ? prefs.getString(PREF_VOTED_STATUS, "")
                : "";
        // The stored status counts only for the active entry. Example: a saved like followed by
        // pressing like again sends "cancel", while pressing dislike shows a notice and sends
        // nothing.
        boolean alreadyVoted = "saved".equals(votedStatus) || "duplicate".equals(votedStatus);
        if (alreadyVoted && !choice.equals(votedChoiceForCurrentSong())) {
            showVoteNotice("Вы уже оценили эту песню");
            return;
        }
        String finalChoice = alreadyVoted ? "cancel" : choice;
        String voterId = prefs.getString(PREF_VOTER_ID, "");
        // A UUID without its four dashes is exactly 32 hex characters, which is the length this
        // check expects.
        if (voterId.length() != 32) {
            voterId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(PREF_VOTER_ID, voterId).apply();
        }
        // Set before queuing, so a double tap hits the votePending guard above.
        votePending = true;
        String finalVoterId = voterId;
        network.execute(() -> {
            String status = postVote(voteId, finalChoice, voteAt, finalVoterId);
            // entryId is captured at press time, so finishVote can tell whether the song changed
            // while the request was out.
            main.post(() -> finishVote(entryId, finalChoice, status));
        });
    }

    /**
     * Runs on the network thread. It returns the server's "status" field, or "error" when the
     * field is missing, the body is not JSON, or anything throws.
     */
    private static String postVote(String voteId, String choice, long voteAt, String voterId) {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("trackId", voteId);
            body.put("vote", choice);
            // A missing voteAt (0 or less) is replaced with the current wall-clock time.
            body.put("at", voteAt > 0 ? voteAt : System.currentTimeMillis());
            connection = (HttpURLConnection) new URL(SITE + "/api/votes").openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Cookie", "preview_voter=" + voterId);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Uses the error stream for non-2xx responses. A null stream leaves an empty body,
            // which fails to parse and returns "error".
            int code = connection.getResponseCode();
            try (InputStream input = code >= 200 && code < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                // Reading stops once 64 KiB or more is buffered; one more read can add up to 1023
                // bytes past that.
                while (input != null && output.size() < 64 * 1024) {
                    int count = input.read(buffer);
                    if (count == -1) {
                        break;
                    }
                    output.write(buffer, 0, count);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)).optString("status", "error");
            }
        } catch (Exception e) {
            return "error";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Runs on main and clears votePending first, so a new vote can be sent even if the player is
     * gone.
     */
    private void finishVote(String entryId, String choice, String status) {
        votePending = false;
        if (player == null) {
            return;
        }
        // Compares with the active entry at reply time. If the song changed, the result is still
        // logged and shown, but no vote state is stored.
        boolean stillActive = entryId.equals(prefs.getString(PREF_ACTIVE_ENTRY_ID, ""));
        DiagLog.i("Голос", "результат «" + choice + "»: " + status
                + (stillActive ? "" : " (песня уже сменилась)"));
        SharedPreferences.Editor editor = prefs.edit();
        // After a cancel the voter id is replaced, so the next vote is sent under a new cookie.
        if ("cancelled".equals(status)) {
            editor.putString(PREF_VOTER_ID, UUID.randomUUID().toString().replace("-", ""));
        }
        // Vote state is stored only while the voted song is still the active one, and only for the
        // three statuses the server confirms. A saved or duplicate vote stores the pressed choice,
        // so pressing it again cancels. A cancel stores an empty choice, so the buttons go back
        // to unfilled and the next press counts as a fresh vote.
        if (stillActive && ("cancelled".equals(status) || "saved".equals(status) || "duplicate".equals(status))) {
            editor.putString(PREF_VOTED_ENTRY_ID, entryId)
                    .putString(PREF_VOTED_STATUS, status)
                    .putString(PREF_VOTED_CHOICE, "cancelled".equals(status) ? "" : choice);
        }
        editor.apply();
        // Every status has a notice. "changed" and any unknown status or "error" store nothing, so
        // the buttons stay as they were.
        if ("saved".equals(status)) {
            showVoteNotice("like".equals(choice) ? "👍 Голос учтён" : "👎 Голос учтён");
        } else if ("cancelled".equals(status)) {
            showVoteNotice("Оценка отменена");
        } else if ("duplicate".equals(status)) {
            showVoteNotice("Вы уже оценили эту песню");
        } else if ("changed".equals(status)) {
            showVoteNotice("Песня сменилась");
        } else {
            showVoteNotice("Голос не отправлен");
        }
        updateVoteButtons();
        Intent historyUpdate = new Intent(ACTION_HISTORY_UPDATED);
        historyUpdate.setPackage(getPackageName());
        sendBroadcast(historyUpdate);
    }

    /** Есть ли среди элементов выпуски из каталога «Послушать позже». */
    private static boolean hasOnDemand(List<MediaItem> items) {
        // True as soon as any item carries the catalog prefix, so a mixed list goes through the
        // catalog path.
        for (MediaItem item : items) {
            if (item.mediaId.startsWith(OnDemandCatalog.ID_PREFIX)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Browsable, non-playable folder with the linked logo. Its id is what onGetChildren later
     * receives as parentId.
     */
    private MediaItem folderItem(String mediaId, String title, String subtitle) {
        return new MediaItem.Builder()
                .setMediaId(mediaId)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(title)
                        .setSubtitle(subtitle)
                        .setArtworkUri(logoUri())
                        .setIsBrowsable(true)
                        .setIsPlayable(false)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                        .build())
                .build();
    }

    /**
     * The subtitle is the item count, using the singular word only for exactly one item. The id is
     * "sec:" plus the section id, which onGetChildren strips off again.
     */
    private MediaItem sectionFolder(OnDemandCatalog.Section section, boolean testMode, String title) {
        String count = section.items.size() + " "
                + (section.items.size() == 1 ? "запись" : "записей");
        return folderItem(AUTO_SECTION_PREFIX + section.id, title, count);
    }

    /** Выпуск из каталога; streamLogo — встроить логотип в метаданные вместо ссылки на него. */
    private MediaItem onDemandMediaItem(String mediaId, String title, String subtitle,
                                        OnDemandCatalog.Item entry, boolean streamLogo, boolean testMode) {
        // An empty subtitle becomes the station name, and a non-empty duration is appended after "
        // · ". The same text fills both subtitle and artist.
        String duration = OnDemandCatalog.duration(entry.durationSeconds);
        String displaySubtitle = subtitle.isEmpty() ? STATION : subtitle;
        if (!duration.isEmpty()) {
            displaySubtitle += " · " + duration;
        }
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .setTitle(title)
                .setSubtitle(displaySubtitle)
                .setArtist(displaySubtitle)
                .setAlbumTitle(STATION + " · 105 FM")
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE);
        // Queued items (streamLogo true) embed the logo bytes when available, while browse
        // listings only link the drawable resource.
        if (streamLogo) {
            withLogo(metadata);
        } else {
            metadata.setArtworkUri(logoUri());
        }
        return new MediaItem.Builder()
                .setMediaId(mediaId)
                .setUri(entry.audioUrl)
                .setMediaMetadata(metadata.build())
                .build();
    }

    /**
     * Находит выпуск в каталоге; если его там нет, оставляет запрос с уже заданным
     * адресом, а без адреса возвращает null.
     */
    private MediaItem resolveOnDemand(@Nullable OnDemandCatalog.Data data, MediaItem requested) {
        // A catalog hit is rebuilt from catalog data. A miss keeps the request only when it
        // already has a URI. Otherwise it returns null, and onAddMediaItems drops it or
        // onSetMediaItems falls back to clip and live.
        OnDemandCatalog.Item entry = data == null ? null : data.find(requested.mediaId);
        if (entry != null) {
            return onDemandMediaItem(requested.mediaId, entry.title, entry.subtitle, entry, true,
                    data.testMode);
        }
        if (requested.localConfiguration != null) {
            return requested;
        }
        return null;
    }

    /**
     * Readable state names for logging; an unknown state prints its number.
     */
    private static String stateName(int state) {
        switch (state) {
            case Player.STATE_IDLE: return "ожидание";
            case Player.STATE_BUFFERING: return "буферизация";
            case Player.STATE_READY: return "готов";
            case Player.STATE_ENDED: return "конец";
            default: return String.valueOf(state);
        }
    }

    /**
     * Logs every controller. It saves the package and the time only for foreign packages whose
     * name contains "projection", "gearhead" or ".car".
     */
    private void noteController(MediaSession.ControllerInfo controller) {
        String pkg = controller.getPackageName();
        DiagLog.i("Клиенты", "подключился: " + pkg);
        if (!getPackageName().equals(pkg)
                && (pkg.contains("projection") || pkg.contains("gearhead") || pkg.contains(".car"))) {
            prefs.edit()
                    .putString(PREF_LAST_AUTO_PKG, pkg)
                    .putLong(PREF_LAST_AUTO_AT, System.currentTimeMillis())
                    .apply();
        }
    }

    /** Если буферизация зависла, пробуем переподключиться сами, без участия человека. */
    private void checkStall() {
        // Called from each refresh tick. Nothing happens unless the player is buffering with
        // playback wanted.
        if (player == null || bufferingSince == 0L || !player.getPlayWhenReady()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Both spans must reach 25 s. Example: buffering since 40 s ago with the last fix 10 s ago
        // waits; the first tick with the last fix at least 25 s back reconnects.
        if (now - bufferingSince < STALL_MS || now - lastStallFixAt < STALL_MS) {
            return;
        }
        // The fix time is set before reconnecting, so the next attempt waits a full STALL_MS even
        // if buffering continues.
        lastStallFixAt = now;
        DiagLog.w("Плеер", "зависание в буферизации " + (now - bufferingSince) / 1000 + " с, переподключаемся");
        player.seekToDefaultPosition();
        player.prepare();
    }

    /**
     * Runs on the network thread after the results parse, and logs only when leaving a failing
     * streak.
     */
    private void notePollSuccess() {
        if (!pollHealthy) {
            DiagLog.i("Эфир", "название песни снова обновляется (ошибок подряд было " + pollFailures + ")");
        }
        pollHealthy = true;
        pollFailures = 0;
    }

    /**
     * Counts every failure but logs only the first one of a streak.
     */
    private void notePollFailure(Exception e) {
        pollFailures++;
        if (pollHealthy) {
            pollHealthy = false;
            DiagLog.w("Эфир", "не удаётся обновить название песни: " + e);
        }
    }

    /**
     * Any one test is enough: a non-zero trackType, a non-null jingle_id, or the word jingle, in
     * Russian or English, anywhere in metadata, title or author after lowercasing.
     */
    private static boolean isJingle(JSONObject airEntry) {
        if (airEntry.has("trackType") && airEntry.optInt("trackType", 0) != 0) {
            return true;
        }
        if (airEntry.has("jingle_id") && !airEntry.isNull("jingle_id")) {
            return true;
        }
        String signal = (airEntry.optString("metadata", "") + " "
                + airEntry.optString("title", "") + " "
                + airEntry.optString("author", "")).toLowerCase(Locale.ROOT);
        return signal.contains("джингл") || signal.contains("jingle");
    }

    /**
     * Splits at the last " - ". "A - B - C" gives artist "A - B" and title "C". Text with no
     * separator, or with one only at the very start, gives the station as artist and the whole
     * trimmed text as title; null or empty gives an empty title.
     */
    private static String[] splitMetadata(String metadata) {
        String clean = metadata == null ? "" : metadata.trim();
        int separator = clean.lastIndexOf(" - ");
        if (separator > 0) {
            return new String[]{
                    clean.substring(0, separator).trim(),
                    clean.substring(separator + 3).trim()
            };
        }
        return new String[]{STATION, clean};
    }

    /** Ищет обложку и ссылку на трек через поиск iTunes; найденное кэшируется. */
    private CoverInfo findCoverInfo(String artist, String title) {
        // The key is "artist|title" with null parts as empty strings. Only hits are cached, so a
        // miss or a failed search is repeated on a later poll.
        String key = (artist == null ? "" : artist) + "|" + (title == null ? "" : title);
        synchronized (coverCache) {
            if (coverCache.containsKey(key)) {
                return coverCache.get(key);
            }
        }
        CoverInfo result = null;
        try {
            String term = Uri.encode((artist == null ? "" : artist) + " " + (title == null ? "" : title));
            // The term is artist and title joined by a space and URL-encoded; the search returns
            // at most six song results.
            JSONObject root = new JSONObject(get("https://itunes.apple.com/search?entity=song&limit=6&term=" + term));
            JSONArray results = root.getJSONArray("results");
            String wantedTitle = normalizeForMatch(title);
            Set<String> wantedArtist = artistTokens(artist);
            JSONObject best = null;

            // The first result with an exact normalized title and a shared artist token wins at
            // once. Otherwise the first result whose title contains, or is contained in, the
            // wanted title with a shared artist token is kept.
            for (int i = 0; i < results.length(); i++) {
                JSONObject item = results.getJSONObject(i);
                String foundTitle = normalizeForMatch(item.optString("trackName", ""));
                Set<String> foundArtist = artistTokens(item.optString("artistName", ""));
                boolean titleExact = !wantedTitle.isEmpty() && foundTitle.equals(wantedTitle);
                boolean artistClose = hasTokenOverlap(wantedArtist, foundArtist);
                if (titleExact && artistClose) {
                    best = item;
                    break;
                }
                if (best == null && !wantedTitle.isEmpty()
                        && (foundTitle.contains(wantedTitle) || wantedTitle.contains(foundTitle))
                        && artistClose) {
                    best = item;
                }
            }

            // If nothing matched with the artist, an exact title match alone is accepted, taken
            // from the first result that has one. An empty wanted title never matches.
            if (best == null && results.length() > 0 && !wantedTitle.isEmpty()) {
                for (int i = 0; i < results.length(); i++) {
                    JSONObject item = results.getJSONObject(i);
                    if (normalizeForMatch(item.optString("trackName", "")).equals(wantedTitle)) {
                        best = item;
                        break;
                    }
                }
            }
            if (best != null) {
                String artworkUrl = best.optString("artworkUrl100", "");
                String trackUrl = best.optString("trackViewUrl", "");
                // Only https artwork is accepted, and its "100x100bb" size marker is switched to
                // "300x300bb". A track link that is not https is stored as null.
                if (artworkUrl.startsWith("https://")) {
                    result = new CoverInfo(
                            artworkUrl.replace("100x100bb", "300x300bb"),
                            trackUrl.startsWith("https://") ? trackUrl : null);
                }
            }
        } catch (Exception ignored) {
            // Ошибка поиска обложки не критична: остаёмся без обложки.
        }
        // A null result is returned without caching, so only hits occupy the 40 slots.
        synchronized (coverCache) {
            if (result != null) {
                coverCache.put(key, result);
            }
            return result;
        }
    }

    /**
     * Splits normalized text on spaces and keeps tokens of two or more characters. Example: "Б.Б.
     * Кинг" normalizes to "b b king" and yields {"king"}.
     */
    private static Set<String> artistTokens(String value) {
        Set<String> tokens = new HashSet<>();
        for (String token : normalizeForMatch(value).split(" ")) {
            if (token.length() > 1) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    /**
     * An empty set on either side counts as no overlap, so an artist made only of one-letter
     * tokens never matches.
     */
    private static boolean hasTokenOverlap(Set<String> left, Set<String> right) {
        if (left.isEmpty() || right.isEmpty()) {
            return false;
        }
        for (String token : left) {
            if (right.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lowercases the text, drops anything in parentheses or brackets, transliterates Cyrillic,
     * keeps a-z and 0-9, and turns everything else into spaces, which are then collapsed. Latin
     * "y" also maps to "i". Example: "Ёлка (Remix)!" becomes "elka".
     */
    private static String normalizeForMatch(String value) {
        if (value == null) {
            return "";
        }
        String text = value.toLowerCase(Locale.ROOT)
                .replaceAll("\\([^)]*\\)", " ")
                .replaceAll("\\[[^\\]]*\\]", " ");
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case 'а': out.append('a'); break;
                case 'б': out.append('b'); break;
                case 'в': out.append('v'); break;
                case 'г': out.append('g'); break;
                case 'д': out.append('d'); break;
                case 'е': case 'ё': out.append('e'); break;
                case 'ж': out.append("zh"); break;
                case 'з': out.append('z'); break;
                case 'и': case 'й': case 'ы': case 'y': out.append('i'); break;
                case 'к': out.append('k'); break;
                case 'л': out.append('l'); break;
                case 'м': out.append('m'); break;
                case 'н': out.append('n'); break;
                case 'о': out.append('o'); break;
                case 'п': out.append('p'); break;
                case 'р': out.append('r'); break;
                case 'с': out.append('s'); break;
                case 'т': out.append('t'); break;
                case 'у': out.append('u'); break;
                case 'ф': out.append('f'); break;
                case 'х': out.append("kh"); break;
                case 'ц': out.append("ts"); break;
                case 'ч': out.append("ch"); break;
                case 'ш': out.append("sh"); break;
                case 'щ': out.append("shch"); break;
                case 'ъ': case 'ь': break;
                case 'ю': out.append("iu"); break;
                case 'я': out.append("ia"); break;
                case 'э': out.append('e'); break;
                default:
                    if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                        out.append(c);
                    } else {
                        out.append(' ');
                    }
                    break;
            }
        }
        return out.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * GET with 4 s connect and read timeouts, decoded as UTF-8. HttpURLConnection throws from
     * getInputStream on error responses, so HTTP failures surface as exceptions.
     */
    private static String get(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(4000);
        try {
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    // Throws once the body holds more than 256 KiB, which turns the poll or search
                    // into a failure.
                    if (output.size() > 256 * 1024) {
                        throw new IOException("Metadata response is too large");
                    }
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Cover lookup result: artworkUrl is always an https URL at 300x300, while itunesUrl may be
     * null.
     */
    private static final class CoverInfo {
        final String artworkUrl;
        final String itunesUrl;

        CoverInfo(String artworkUrl, String itunesUrl) {
            this.artworkUrl = artworkUrl;
            this.itunesUrl = itunesUrl;
        }
    }

    /**
     * Session callback that controls which controllers and commands are allowed and builds the
     * browse tree. It also resolves the items controllers ask to play into the player's welcome,
     * live and episode items.
     */
    private final MediaLibrarySession.Callback libraryCallback = new MediaLibrarySession.Callback() {
        // Every controller is accepted and noted. Both vote commands are added to the defaults,
        // and the previous and next commands are removed, so there is no track skipping and the
        // back and forward slots are free for the thumbs.
        @Override
        public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
            noteController(controller);
            SessionCommands commands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS
                    .buildUpon()
                    .add(new SessionCommand(COMMAND_LIKE, Bundle.EMPTY))
                    .add(new SessionCommand(COMMAND_DISLIKE, Bundle.EMPTY))
                    .build();
            Player.Commands playerCommands = MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS
                    .buildUpon()
                    .removeAll(
                            Player.COMMAND_SEEK_TO_PREVIOUS,
                            Player.COMMAND_SEEK_TO_NEXT,
                            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                    .build();
            return new MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                    .setAvailableSessionCommands(commands)
                    .setAvailablePlayerCommands(playerCommands)
                    .build();
        }

        // Reports success as soon as vote() has run, before any server reply; the outcome is shown
        // later as a notice.
        @Override
        public ListenableFuture<SessionResult> onCustomCommand(
                MediaSession session,
                MediaSession.ControllerInfo controller,
                SessionCommand customCommand,
                Bundle args) {
            if (COMMAND_LIKE.equals(customCommand.customAction)) {
                vote("like");
            } else if (COMMAND_DISLIKE.equals(customCommand.customAction)) {
                vote("dislike");
            } else {
                return Futures.immediateFuture(new SessionResult(SessionError.ERROR_NOT_SUPPORTED));
            }
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
        }

        // The root is a browsable radio-stations folder named after the station, with the linked
        // logo; the params are echoed back.
        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
                MediaLibrarySession session,
                MediaSession.ControllerInfo controller,
                @Nullable LibraryParams params) {
            MediaItem root = new MediaItem.Builder()
                    .setMediaId(AUTO_ROOT_ID)
                    .setMediaMetadata(new MediaMetadata.Builder()
                            .setTitle(STATION + " · 105 FM")
                            .setIsBrowsable(true)
                            .setIsPlayable(false)
                            .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS)
                            .setArtworkUri(logoUri())
                            .build())
                    .build();
            return Futures.immediateFuture(LibraryResult.ofItem(root, params));
        }

        // The quality folder and unknown ids are answered at once. The root, news group and
        // section folders load the catalog on the network thread and complete the future there.
        @Override
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
                MediaLibrarySession session,
                MediaSession.ControllerInfo controller,
                String parentId,
                int page,
                int pageSize,
                @Nullable LibraryParams params) {
            if (AUTO_FOLDER_QUALITY.equals(parentId)) {
                return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(
                        buildAutoItem(AUTO_ITEM_320, "Прямой эфир · 320 MP3", "Максимальное качество звука", QUALITY_320),
                        buildAutoItem(AUTO_ITEM_32, "Прямой эфир · 32 AAC+", "Для слабой мобильной сети", QUALITY_32)), params));
            }

            boolean isRoot = AUTO_ROOT_ID.equals(parentId);
            boolean isSection = parentId.startsWith(AUTO_SECTION_PREFIX);
            boolean isNewsGroup = AUTO_GROUP_NEWS.equals(parentId);
            if (!isRoot && !isSection && !isNewsGroup) {
                // Неизвестная папка — пустой список без обращения к сети.
                return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(), params));
            }

            SettableFuture<LibraryResult<ImmutableList<MediaItem>>> result = SettableFuture.create();
            // Queued behind any running poll or vote on the single worker.
            network.execute(() -> {
                try {
                    OnDemandCatalog.Data catalog = OnDemandCatalog.load(false);
                    ImmutableList.Builder<MediaItem> out = ImmutableList.builder();
                    // The root always lists live 64 and the quality folder. Latest news, the news
                    // group and sections appear only when the catalog loaded and holds them.
                    if (isRoot) {
                        out.add(buildAutoItem(AUTO_ITEM_64, "Прямой эфир · 64 AAC+", "Экономия мобильного интернета", QUALITY_64));
                        if (catalog != null) {
                            OnDemandCatalog.Item latest = catalog.latestNews();
                            if (latest != null) {
                                out.add(onDemandMediaItem(OnDemandCatalog.LATEST_ID, "Последние новости",
                                        latest.subtitle, latest, false, catalog.testMode));
                            }
                            OnDemandCatalog.Section recent = catalog.section("news-48h");
                            OnDemandCatalog.Section week = catalog.section("news-week");
                            if (recent != null || week != null) {
                                out.add(folderItem(AUTO_GROUP_NEWS, "Новости", "За 48 часов и за неделю"));
                            }
                            OnDemandCatalog.Section programs = catalog.section("programs");
                            if (programs != null) {
                                out.add(sectionFolder(programs, catalog.testMode, "Передачи"));
                            }
                            OnDemandCatalog.Section ads = catalog.section("ads");
                            if (ads != null) {
                                out.add(sectionFolder(ads, catalog.testMode, "Реклама"));
                            }
                        }
                        // The quality folder is listed even without a catalog, so 320 and 32 stay
                        // reachable offline.
                        out.add(folderItem(AUTO_FOLDER_QUALITY, "Качество эфира", "320 MP3 и 32 AAC+"));
                    } else if (catalog != null) {
                        if (isNewsGroup) {
                            OnDemandCatalog.Section recent = catalog.section("news-48h");
                            OnDemandCatalog.Section week = catalog.section("news-week");
                            if (recent != null) {
                                out.add(sectionFolder(recent, catalog.testMode, "За 48 часов"));
                            }
                            if (week != null) {
                                out.add(sectionFolder(week, catalog.testMode, "За неделю"));
                            }
                        } else {
                            // The "sec:" prefix is stripped to get the catalog section id. An
                            // unknown section yields an empty list.
                            OnDemandCatalog.Section section = catalog.section(parentId.substring(AUTO_SECTION_PREFIX.length()));
                            if (section != null) {
                                for (OnDemandCatalog.Item item : section.items) {
                                    out.add(onDemandMediaItem(OnDemandCatalog.mediaId(section, item), item.title,
                                            item.subtitle, item, false, catalog.testMode));
                                }
                            }
                        }
                    }
                    result.set(LibraryResult.ofItemList(out.build(), params));
                } catch (RuntimeException e) {
                    DiagLog.e("Послушать позже", "не удалось собрать папку " + parentId, e);
                    result.set(LibraryResult.ofItemList(ImmutableList.of(), params));
                }
            });
            return result;
        }

        // The three live ids are answered at once. Catalog ids are looked up on the network
        // thread, and everything else is ERROR_BAD_VALUE.
        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetItem(
                MediaLibrarySession session,
                MediaSession.ControllerInfo controller,
                String mediaId) {
            if (AUTO_ITEM_64.equals(mediaId)) {
                return Futures.immediateFuture(LibraryResult.ofItem(
                        buildAutoItem(AUTO_ITEM_64, "Прямой эфир · 64 AAC+", "Экономия мобильного интернета", QUALITY_64), null));
            }
            if (AUTO_ITEM_320.equals(mediaId)) {
                return Futures.immediateFuture(LibraryResult.ofItem(
                        buildAutoItem(AUTO_ITEM_320, "Прямой эфир · 320 MP3", "Максимальное качество звука", QUALITY_320), null));
            }
            if (AUTO_ITEM_32.equals(mediaId)) {
                return Futures.immediateFuture(LibraryResult.ofItem(
                        buildAutoItem(AUTO_ITEM_32, "Прямой эфир · 32 AAC+", "Для слабой мобильной сети", QUALITY_32), null));
            }
            if (mediaId.startsWith(OnDemandCatalog.ID_PREFIX)) {
                SettableFuture<LibraryResult<MediaItem>> result = SettableFuture.create();
                network.execute(() -> {
                    OnDemandCatalog.Data catalog = OnDemandCatalog.load(false);
                    OnDemandCatalog.Item entry = catalog == null ? null : catalog.find(mediaId);
                    result.set(entry == null ? LibraryResult.ofError(SessionError.ERROR_BAD_VALUE)
                            : LibraryResult.ofItem(onDemandMediaItem(mediaId, entry.title, entry.subtitle, entry, false, catalog.testMode), null));
                });
                return result;
            }
            return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE));
        }

        // Without catalog items, each item is resolved at once to the clip or the live stream.
        // With any catalog item, the whole list is resolved on the network thread, unresolvable
        // items are dropped, and a live item is appended when anything survived.
        @Override
        public ListenableFuture<List<MediaItem>> onAddMediaItems(
                MediaSession session,
                MediaSession.ControllerInfo controller,
                List<MediaItem> mediaItems) {
            if (hasOnDemand(mediaItems)) {
                SettableFuture<List<MediaItem>> result = SettableFuture.create();
                network.execute(() -> {
                    List<MediaItem> updated = new ArrayList<>(mediaItems.size() + 1);
                    OnDemandCatalog.Data catalog = OnDemandCatalog.load(false);
                    for (MediaItem mediaItem : mediaItems) {
                        MediaItem resolved = mediaItem.mediaId.startsWith(OnDemandCatalog.ID_PREFIX)
                                ? resolveOnDemand(catalog, mediaItem)
                                : resolveAutoMediaItem(mediaItem);
                        if (resolved != null) {
                            updated.add(resolved);
                        }
                    }
                    // После выпусков в очередь добавляется прямой эфир.
                    if (!updated.isEmpty()) {
                        updated.add(buildLiveMediaItem(currentLiveMetadata));
                    }
                    result.set(updated);
                });
                return result;
            }
            List<MediaItem> updated = new ArrayList<>(mediaItems.size());
            for (MediaItem mediaItem : mediaItems) {
                updated.add(resolveAutoMediaItem(mediaItem));
            }
            return Futures.immediateFuture(updated);
        }

        // The controller's startIndex and position are not used. The start item and playlist are
        // chosen here, and C.TIME_UNSET starts at the default position.
        @Override
        public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(
                MediaSession session,
                MediaSession.ControllerInfo controller,
                List<MediaItem> mediaItems,
                int startIndex,
                long startPositionMs) {
            // Only the first item is examined and the rest of the request is ignored. An episode
            // is followed by live, while an unresolvable one falls back to clip and live.
            if (!mediaItems.isEmpty() && mediaItems.get(0).mediaId.startsWith(OnDemandCatalog.ID_PREFIX)) {
                MediaItem requested = mediaItems.get(0);
                SettableFuture<MediaSession.MediaItemsWithStartPosition> result = SettableFuture.create();
                network.execute(() -> {
                    OnDemandCatalog.Data catalog = OnDemandCatalog.load(false);
                    MediaItem selected = resolveOnDemand(catalog, requested);
                    List<MediaItem> resolved = selected == null
                            ? Arrays.asList(buildWelcomeMediaItem(), buildLiveMediaItem(currentLiveMetadata))
                            : Arrays.asList(selected, buildLiveMediaItem(currentLiveMetadata));
                    // Start at the episode; on fallback, start at live if the clip has already
                    // been heard.
                    int startup = selected == null && welcomeCompleted ? 1 : 0;
                    if (selected != null) {
                        DiagLog.i("Послушать позже", "включён выпуск: " + requested.mediaId);
                    }
                    result.set(new MediaSession.MediaItemsWithStartPosition(
                            resolved, startup, C.TIME_UNSET));
                });
                return result;
            }

            // A quality browse id only saves the quality. The live item built below then carries
            // the matching stream path.
            if (!mediaItems.isEmpty()) {
                String selectedQuality = qualityFromAutoId(mediaItems.get(0).mediaId);
                if (selectedQuality != null) {
                    persistQuality(selectedQuality);
                }
            }

            // Приветственный ролик, затем эфир; если ролик уже звучал, начинаем сразу с эфира.
            List<MediaItem> resolved = Arrays.asList(
                    buildWelcomeMediaItem(),
                    buildLiveMediaItem(currentLiveMetadata));
            int startup = welcomeCompleted ? 1 : 0;
            return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(
                    resolved, startup, C.TIME_UNSET));
        }
    };

    /**
     * Pending main callbacks are removed first, so refresh, retry and notice runnables cannot
     * reach a released player. The worker is interrupted, the session is released before the
     * player, and player is nulled for the null checks in later main-thread posts.
     */
    @Override
    public void onDestroy() {
        DiagLog.i("Служба", "остановка службы радио");
        main.removeCallbacksAndMessages(null);
        prefs.unregisterOnSharedPreferenceChangeListener(voteListener);
        network.shutdownNow();
        if (session != null) {
            session.release();
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
