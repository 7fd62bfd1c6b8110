// Stand-in for androidx.media3.common.Player: the states, commands and listener that the app and
// the stand-in session use.
package androidx.media3.common;

import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int MEDIA_ITEM_TRANSITION_REASON_AUTO = 1;
    int MEDIA_ITEM_TRANSITION_REASON_SEEK = 2;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

    int COMMAND_PLAY_PAUSE = 1;
    int COMMAND_PREPARE = 2;
    int COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM = 6;
    int COMMAND_SEEK_TO_PREVIOUS = 7;
    int COMMAND_SEEK_TO_NEXT_MEDIA_ITEM = 8;
    int COMMAND_SEEK_TO_NEXT = 9;
    int COMMAND_CHANGE_MEDIA_ITEMS = 20;
    int COMMAND_SET_MEDIA_ITEM = 31;

    /** Every call comes on the main thread. */
    interface Listener {
        default void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
        }

        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onPlayerError(PlaybackException error) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        }
    }

    /**
     * Has no equals or hashCode, so two sets of the same commands differ here; the library's
     * Commands compares their contents.
     */
    final class Commands {
        private final Set<Integer> commands;

        private Commands(Set<Integer> commands) {
            this.commands = commands;
        }

        public boolean contains(int command) {
            return commands.contains(command);
        }

        public Builder buildUpon() {
            Builder builder = new Builder();
            builder.commands.addAll(commands);
            return builder;
        }

        public static final class Builder {
            private final Set<Integer> commands = new HashSet<>();

            public Builder addAll(int... commands) {
                for (int command : commands) {
                    this.commands.add(command);
                }
                return this;
            }

            public Builder removeAll(int... commands) {
                for (int command : commands) {
                    this.commands.remove(command);
                }
                return this;
            }

            /**
             * The builder stays usable after build here, unlike the library's, which refuses
             * further calls.
             */
            public Commands build() {
                return new Commands(new HashSet<>(commands));
            }
        }
    }
}
