// Stand-in for androidx.media3.session.MediaLibraryService with its MediaLibrarySession. The
// service keeps the notification provider and, while its session's player plays, shows the
// notification that the library would; a tap on one of its buttons comes back through
// onStartCommand to the session's callback. Controllers in this process find a created service
// here (see MediaController); one built before the service exists connects once it is created.
package androidx.media3.session;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public abstract class MediaLibraryService extends Service {
    static final String ACTION_CUSTOM_COMMAND = "androidx.media3.session.CUSTOM_COMMAND";
    static final String EXTRA_CUSTOM_ACTION = "customAction";
    private static final int NOTIFICATION_ID = 1001;
    private static final Map<String, MediaLibraryService> RUNNING = new HashMap<>();
    private static final Map<String, List<Consumer<MediaLibraryService>>> WAITING = new HashMap<>();

    @Nullable
    private DefaultMediaNotificationProvider notificationProvider;
    @Nullable
    private MediaSession session;
    private final Player.Listener notificationUpdater = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            updateNotification();
        }

        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            updateNotification();
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
            updateNotification();
        }
    };

    public abstract MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo);

    @Override
    public void onCreate() {
        super.onCreate();
        String name = getClass().getName();
        RUNNING.put(name, this);
        // Posted, so the subclass has built its session by the time waiting controllers connect.
        new Handler(Looper.getMainLooper()).post(() -> {
            List<Consumer<MediaLibraryService>> waiting = WAITING.remove(name);
            for (int i = 0; waiting != null && i < waiting.size(); i++) {
                waiting.get(i).accept(this);
            }
        });
    }

    @Override
    public void onDestroy() {
        RUNNING.remove(getClass().getName());
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /** Controllers in this process connect directly, not through a binder. */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only this custom-command intent is handled, whereas Media3's service also turns media button
     * intents into player commands.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A notification button's tap reaches the callback as the library's own controller.
        if (intent != null && ACTION_CUSTOM_COMMAND.equals(intent.getAction()) && session != null) {
            session.callback.onCustomCommand(session, new MediaSession.ControllerInfo(getPackageName()),
                    new SessionCommand(intent.getStringExtra(EXTRA_CUSTOM_ACTION), Bundle.EMPTY),
                    Bundle.EMPTY);
        }
        return START_STICKY;
    }

    public void setMediaNotificationProvider(DefaultMediaNotificationProvider notificationProvider) {
        this.notificationProvider = notificationProvider;
    }

    void addSession(MediaSession session) {
        // One session is kept, so a second replaces the first, whereas Media3's service can hold
        // several sessions.
        this.session = session;
        session.player.addListener(notificationUpdater);
    }

    void removeSession(MediaSession session) {
        if (this.session == session) {
            this.session = null;
        }
    }

    void updateNotification() {
        if (session == null) {
            return;
        }
        if (!session.player.isPlaying()) {
            stopForeground(STOP_FOREGROUND_DETACH);
            return;
        }
        if (notificationProvider == null) {
            notificationProvider = new DefaultMediaNotificationProvider.Builder(this).build();
        }
        startForeground(NOTIFICATION_ID, notificationProvider.createNotification(this, session));
    }

    /** Runs the action on main with the service of that class once it is created. */
    static void whenRunning(String serviceClassName, Consumer<MediaLibraryService> action) {
        new Handler(Looper.getMainLooper()).post(() -> {
            MediaLibraryService service = RUNNING.get(serviceClassName);
            if (service != null) {
                action.accept(service);
            } else {
                WAITING.computeIfAbsent(serviceClassName, name -> new ArrayList<>()).add(action);
            }
        });
    }

    /**
     * It has no fields and can't be built outside this class, so callers can pass only null,
     * whereas Media3's params carry extras and recent, offline and suggested flags.
     */
    public static final class LibraryParams {
        private LibraryParams() {
        }
    }

    public static final class MediaLibrarySession extends MediaSession {
        private MediaLibrarySession(Builder b) {
            super(b.service, b.player, b.callback, b.sessionActivity, b.mediaButtonPreferences);
        }

        /**
         * These methods have no default bodies, so an implementation must supply each one, whereas
         * Media3's callback gives defaults, such as accepting a connection.
         */
        public interface Callback {
            MediaSession.ConnectionResult onConnect(MediaSession session,
                                                    MediaSession.ControllerInfo controller);

            ListenableFuture<SessionResult> onCustomCommand(MediaSession session,
                                                            MediaSession.ControllerInfo controller,
                                                            SessionCommand customCommand, Bundle args);

            ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
                    MediaLibrarySession session, MediaSession.ControllerInfo controller,
                    @Nullable LibraryParams params);

            ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
                    MediaLibrarySession session, MediaSession.ControllerInfo controller,
                    String parentId, int page, int pageSize, @Nullable LibraryParams params);

            ListenableFuture<LibraryResult<MediaItem>> onGetItem(
                    MediaLibrarySession session, MediaSession.ControllerInfo controller,
                    String mediaId);

            ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession session,
                                                              MediaSession.ControllerInfo controller,
                                                              List<MediaItem> mediaItems);

            ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(
                    MediaSession session, MediaSession.ControllerInfo controller,
                    List<MediaItem> mediaItems, int startIndex, long startPositionMs);
        }

        public static final class Builder {
            private final MediaLibraryService service;
            private final ExoPlayer player;
            private final Callback callback;
            @Nullable
            private PendingIntent sessionActivity;
            private List<CommandButton> mediaButtonPreferences = ImmutableList.of();

            /**
             * The player must be an ExoPlayer here, whereas Media3 accepts any Player.
             */
            public Builder(MediaLibraryService service, ExoPlayer player, Callback callback) {
                this.service = service;
                this.player = player;
                this.callback = callback;
            }

            public Builder setSessionActivity(PendingIntent sessionActivity) {
                this.sessionActivity = sessionActivity;
                return this;
            }

            public Builder setMediaButtonPreferences(List<CommandButton> mediaButtonPreferences) {
                this.mediaButtonPreferences = mediaButtonPreferences;
                return this;
            }

            public MediaLibrarySession build() {
                return new MediaLibrarySession(this);
            }
        }
    }
}
