// Stand-in for androidx.media3.session.MediaSession: holds the player, the callback, the session
// activity and the media button preferences. Controllers in this process reach the callback
// through it (see MediaController), and a session built in a MediaLibraryService lets the
// service show its notification.
package androidx.media3.session;

import android.app.PendingIntent;
import android.content.Context;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class MediaSession {
    final ExoPlayer player;
    final MediaLibraryService.MediaLibrarySession.Callback callback;
    @Nullable
    private final MediaLibraryService service;
    @Nullable
    private final PendingIntent sessionActivity;
    private ImmutableList<CommandButton> mediaButtonPreferences;

    MediaSession(Context context, ExoPlayer player,
                 MediaLibraryService.MediaLibrarySession.Callback callback,
                 @Nullable PendingIntent sessionActivity, List<CommandButton> mediaButtonPreferences) {
        this.player = player;
        this.callback = callback;
        this.sessionActivity = sessionActivity;
        this.mediaButtonPreferences = ImmutableList.copyOf(mediaButtonPreferences);
        // A session built with a MediaLibraryService as its context registers itself with that
        // service, whereas in Media3 the service takes a session when onGetSession returns it or
        // addSession is called.
        service = context instanceof MediaLibraryService ? (MediaLibraryService) context : null;
        if (service != null) {
            service.addSession(this);
        }
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    @Nullable
    public PendingIntent getSessionActivity() {
        return sessionActivity;
    }

    public ImmutableList<CommandButton> getMediaButtonPreferences() {
        return mediaButtonPreferences;
    }

    /** Replaces the buttons; the notification follows. */
    public void setMediaButtonPreferences(List<CommandButton> mediaButtonPreferences) {
        this.mediaButtonPreferences = ImmutableList.copyOf(mediaButtonPreferences);
        if (service != null) {
            service.updateNotification();
        }
    }

    public void release() {
        if (service != null) {
            service.removeSession(this);
        }
    }

    public static final class ControllerInfo {
        private final String packageName;

        ControllerInfo(String packageName) {
            this.packageName = packageName;
        }

        public String getPackageName() {
            return packageName;
        }
    }

    public static final class ConnectionResult {
        public static final SessionCommands DEFAULT_SESSION_AND_LIBRARY_COMMANDS =
                new SessionCommands.Builder().build();
        /**
         * These eight player commands are the default grant here, whereas Media3's default grants
         * every player command.
         */
        public static final Player.Commands DEFAULT_PLAYER_COMMANDS = new Player.Commands.Builder()
                .addAll(Player.COMMAND_PLAY_PAUSE, Player.COMMAND_PREPARE,
                        Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, Player.COMMAND_SEEK_TO_PREVIOUS,
                        Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, Player.COMMAND_SEEK_TO_NEXT,
                        Player.COMMAND_CHANGE_MEDIA_ITEMS, Player.COMMAND_SET_MEDIA_ITEM)
                .build();

        final SessionCommands availableSessionCommands;
        final Player.Commands availablePlayerCommands;

        private ConnectionResult(SessionCommands sessionCommands, Player.Commands playerCommands) {
            availableSessionCommands = sessionCommands;
            availablePlayerCommands = playerCommands;
        }

        public static final class AcceptedResultBuilder {
            private SessionCommands sessionCommands = DEFAULT_SESSION_AND_LIBRARY_COMMANDS;
            private Player.Commands playerCommands = DEFAULT_PLAYER_COMMANDS;

            /**
             * The session is ignored, so a library session gets the same defaults, whereas Media3
             * uses it to decide whether library commands are included.
             */
            public AcceptedResultBuilder(MediaSession session) {
            }

            public AcceptedResultBuilder setAvailableSessionCommands(SessionCommands commands) {
                sessionCommands = commands;
                return this;
            }

            public AcceptedResultBuilder setAvailablePlayerCommands(Player.Commands commands) {
                playerCommands = commands;
                return this;
            }

            public ConnectionResult build() {
                return new ConnectionResult(sessionCommands, playerCommands);
            }
        }
    }

    public static final class MediaItemsWithStartPosition {
        public final ImmutableList<MediaItem> mediaItems;
        public final int startIndex;
        public final long startPositionMs;

        public MediaItemsWithStartPosition(List<MediaItem> mediaItems, int startIndex,
                                           long startPositionMs) {
            this.mediaItems = ImmutableList.copyOf(mediaItems);
            this.startIndex = startIndex;
            this.startPositionMs = startPositionMs;
        }
    }
}
