// Stand-in for androidx.media3.session.MediaController, the side that system UI, Android Auto and
// the app's screen use. Built for a service's SessionToken, it connects through the session
// callback's onConnect (once the service is created) and keeps the commands it grants; its calls
// go through the callback to the session's player on the main thread.
package androidx.media3.session;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Collections;
import java.util.List;

/**
 * Player calls go straight to the session's player on the caller's thread and are not checked
 * against playerCommands, whereas Media3 ignores a player command that the session did not grant.
 */
public class MediaController {
    private final Handler main = new Handler(Looper.getMainLooper());
    final MediaSession.ControllerInfo controllerInfo;
    MediaSession session;
    SessionCommands sessionCommands;
    Player.Commands playerCommands;

    MediaController(Context context) {
        controllerInfo = new MediaSession.ControllerInfo(context.getPackageName());
    }

    public static final class Builder {
        private final Context context;
        private final SessionToken token;

        public Builder(Context context, SessionToken token) {
            this.context = context;
            this.token = token;
        }

        public ListenableFuture<MediaController> buildAsync() {
            return connect(new MediaController(context), token);
        }
    }

    static <T extends MediaController> ListenableFuture<T> connect(T controller, SessionToken token) {
        SettableFuture<T> future = SettableFuture.create();
        // A controller whose service is not yet created waits here until something else in the
        // process creates it, whereas Media3's controller binds to the service and so starts it.
        MediaLibraryService.whenRunning(token.serviceClassName, service -> {
            MediaSession session = service.onGetSession(controller.controllerInfo);
            if (session == null) {
                future.setException(new IllegalStateException("служба не дала сессию"));
                return;
            }
            MediaSession.ConnectionResult result =
                    session.callback.onConnect(session, controller.controllerInfo);
            controller.session = session;
            controller.sessionCommands = result.availableSessionCommands;
            controller.playerCommands = result.availablePlayerCommands;
            future.set(controller);
        });
        return future;
    }

    public void setMediaItem(MediaItem mediaItem) {
        setMediaItems(Collections.singletonList(mediaItem));
    }

    /** What the callback's onSetMediaItems returns becomes the player's queue and start index. */
    public void setMediaItems(List<MediaItem> mediaItems) {
        ListenableFuture<MediaSession.MediaItemsWithStartPosition> future =
                session.callback.onSetMediaItems(session, controllerInfo, mediaItems, 0, C.TIME_UNSET);
        future.addListener(() -> {
            MediaSession.MediaItemsWithStartPosition result = Futures.getUnchecked(future);
            session.player.setMediaItems(result.mediaItems, result.startIndex, result.startPositionMs);
        }, main::post);
    }

    public void addMediaItems(List<MediaItem> mediaItems) {
        ListenableFuture<List<MediaItem>> future =
                session.callback.onAddMediaItems(session, controllerInfo, mediaItems);
        future.addListener(() -> session.player.addMediaItems(Futures.getUnchecked(future)),
                main::post);
    }

    /** As the library's session does, play from idle prepares first. */
    public void play() {
        if (session.player.getPlaybackState() == Player.STATE_IDLE) {
            session.player.prepare();
        }
        session.player.play();
    }

    public void pause() {
        session.player.pause();
    }

    public void prepare() {
        session.player.prepare();
    }

    public ListenableFuture<SessionResult> sendCustomCommand(SessionCommand command, Bundle args) {
        if (!sessionCommands.contains(command)) {
            return Futures.immediateFuture(new SessionResult(SessionError.ERROR_PERMISSION_DENIED));
        }
        return session.callback.onCustomCommand(session, controllerInfo, command, args);
    }

    @Nullable
    public MediaItem getCurrentMediaItem() {
        return session.player.getCurrentMediaItem();
    }

    public MediaMetadata getMediaMetadata() {
        return session.player.getMediaMetadata();
    }

    public boolean getPlayWhenReady() {
        return session.player.getPlayWhenReady();
    }

    public boolean isPlaying() {
        return session.player.isPlaying();
    }

    public int getPlaybackState() {
        return session.player.getPlaybackState();
    }

    public ImmutableList<CommandButton> getMediaButtonPreferences() {
        return session.getMediaButtonPreferences();
    }

    public SessionCommands getAvailableSessionCommands() {
        return sessionCommands;
    }

    public Player.Commands getAvailableCommands() {
        return playerCommands;
    }
}
