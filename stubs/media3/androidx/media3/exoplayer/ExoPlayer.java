// Stand-in for androidx.media3.exoplayer.ExoPlayer. It keeps the queue, the current item, the play
// intent and the state, and tells its listeners on the main thread. prepare opens the current
// item's address over HTTP on a thread of its own and reads it without decoding or sound (audio
// output is a device): buffering until data comes, ready (and playing with play intent) once it
// comes, an error when the address fails, and at the end of a finite item on to the next one. An
// HLS playlist counts as loaded once it and its first segment are read, and then never ends.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ExoPlayer {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new ArrayList<>();
    private final List<MediaItem> items = new ArrayList<>();
    private int index;
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady;
    private boolean playing;
    /**
     * Number of the running load. A reader whose number is no longer current drops its results
     * and stops at its next read, which also ends a connection that the server keeps open.
     */
    private volatile int load;

    private ExoPlayer() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
            return this;
        }

        public Builder setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {
            return this;
        }

        public Builder setWakeMode(int wakeMode) {
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void setMediaItems(List<MediaItem> mediaItems) {
        setMediaItems(mediaItems, 0, 0);
    }

    public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        items.clear();
        items.addAll(mediaItems);
        index = Math.max(0, Math.min(startIndex, items.size() - 1));
        for (Player.Listener listener : new ArrayList<>(listeners)) {
            listener.onMediaItemTransition(getCurrentMediaItem(),
                    Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
        }
        if (state != Player.STATE_IDLE) {
            startLoad();
        }
    }

    public void addMediaItems(List<MediaItem> mediaItems) {
        items.addAll(mediaItems);
    }

    public void replaceMediaItem(int itemIndex, MediaItem mediaItem) {
        MediaItem old = items.set(itemIndex, mediaItem);
        if (itemIndex != index) {
            return;
        }
        // The same address only changes what the item shows; another one stops the old load.
        if (!Objects.equals(address(old), address(mediaItem)) && state != Player.STATE_IDLE) {
            startLoad();
        }
        for (Player.Listener listener : new ArrayList<>(listeners)) {
            listener.onMediaMetadataChanged(mediaItem.mediaMetadata);
        }
    }

    /** From idle only; a prepared player ignores it, as the library's does. */
    public void prepare() {
        if (state == Player.STATE_IDLE && !items.isEmpty()) {
            startLoad();
        }
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        updatePlaying();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getPlaybackState() {
        return state;
    }

    /** Reloads the current item, a live one from its live edge; in idle it waits for prepare. */
    public void seekToDefaultPosition() {
        seekToDefaultPosition(index);
    }

    public void seekToDefaultPosition(int itemIndex) {
        if (itemIndex != index) {
            index = itemIndex;
            for (Player.Listener listener : new ArrayList<>(listeners)) {
                listener.onMediaItemTransition(getCurrentMediaItem(),
                        Player.MEDIA_ITEM_TRANSITION_REASON_SEEK);
            }
        }
        if (state != Player.STATE_IDLE) {
            startLoad();
        }
    }

    public int getCurrentMediaItemIndex() {
        return index;
    }

    public int getMediaItemCount() {
        return items.size();
    }

    @Nullable
    public MediaItem getCurrentMediaItem() {
        return index < items.size() ? items.get(index) : null;
    }

    public MediaMetadata getMediaMetadata() {
        MediaItem current = getCurrentMediaItem();
        return current == null ? MediaMetadata.EMPTY : current.mediaMetadata;
    }

    /** No controller of the stand-in reads the playlist's metadata, so nothing keeps it. */
    public void setPlaylistMetadata(MediaMetadata playlistMetadata) {
    }

    public void release() {
        stopLoad();
        listeners.clear();
        state = Player.STATE_IDLE;
        playing = false;
    }

    private static String address(@Nullable MediaItem item) {
        return item == null || item.localConfiguration == null
                ? null : item.localConfiguration.uri.toString();
    }

    private void stopLoad() {
        load++;
    }

    private void startLoad() {
        stopLoad();
        int number = load;
        String address = address(getCurrentMediaItem());
        setState(Player.STATE_BUFFERING);
        Thread reader = new Thread(() -> read(number, address), "player-load");
        reader.setDaemon(true);
        reader.start();
    }

    /** Runs on the load thread; what it finds goes to main, unless a newer load took over. */
    private void read(int number, @Nullable String address) {
        try {
            if (address == null) {
                throw new IOException("у элемента нет адреса");
            }
            if (address.endsWith(".m3u8")) {
                String playlist = new String(readAll(open(number, address)), StandardCharsets.UTF_8);
                String segment = null;
                for (String line : playlist.split("\n")) {
                    if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                        segment = line.trim();
                        break;
                    }
                }
                if (!playlist.startsWith("#EXTM3U") || segment == null) {
                    throw new PlaybackException("плейлист без фрагментов: " + address, null,
                            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED);
                }
                readAll(open(number, new URL(new URL(address), segment).toString()));
                post(number, () -> setState(Player.STATE_READY));
                return;
            }
            try (InputStream input = open(number, address)) {
                byte[] buffer = new byte[8192];
                boolean first = true;
                while (number == load && input.read(buffer) != -1) {
                    if (first) {
                        first = false;
                        post(number, () -> setState(Player.STATE_READY));
                    }
                }
            }
            post(number, () -> setState(Player.STATE_READY));
            post(number, this::finishItem);
        } catch (PlaybackException e) {
            post(number, () -> fail(e));
        } catch (IOException e) {
            post(number, () -> fail(new PlaybackException(e.getMessage(), e,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)));
        }
    }

    private InputStream open(int number, String address) throws IOException, PlaybackException {
        HttpURLConnection opened = (HttpURLConnection) new URL(address).openConnection();
        if (number != load) {
            opened.disconnect();
            throw new IOException("загрузка отменена");
        }
        int code = opened.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new PlaybackException("ответ " + code + ": " + address, null,
                    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
        }
        return opened.getInputStream();
    }

    private static byte[] readAll(InputStream input) throws IOException {
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    private void post(int number, Runnable action) {
        main.post(() -> {
            if (number == load) {
                action.run();
            }
        });
    }

    /** At the end of a finite item: on to the next one, or ended after the last. */
    private void finishItem() {
        if (index + 1 >= items.size()) {
            setState(Player.STATE_ENDED);
            return;
        }
        index++;
        for (Player.Listener listener : new ArrayList<>(listeners)) {
            listener.onMediaItemTransition(getCurrentMediaItem(),
                    Player.MEDIA_ITEM_TRANSITION_REASON_AUTO);
        }
        startLoad();
    }

    private void fail(PlaybackException error) {
        stopLoad();
        setState(Player.STATE_IDLE);
        for (Player.Listener listener : new ArrayList<>(listeners)) {
            listener.onPlayerError(error);
        }
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            for (Player.Listener listener : new ArrayList<>(listeners)) {
                listener.onPlaybackStateChanged(newState);
            }
        }
        updatePlaying();
    }

    private void updatePlaying() {
        boolean nowPlaying = playWhenReady && state == Player.STATE_READY;
        if (nowPlaying != playing) {
            playing = nowPlaying;
            for (Player.Listener listener : new ArrayList<>(listeners)) {
                listener.onIsPlayingChanged(nowPlaying);
            }
        }
    }
}
