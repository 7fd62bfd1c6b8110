// Stand-in for androidx.media3.session.DefaultMediaNotificationProvider: makes the notification
// that the library shows while the session's player plays: the small icon, the current title and
// artist, the session activity as its content and the media buttons as its actions.
package androidx.media3.session;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;

import androidx.media3.common.MediaMetadata;

public final class DefaultMediaNotificationProvider {
    private static final String CHANNEL_ID = "default_channel_id";
    private int smallIcon;

    private DefaultMediaNotificationProvider() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public DefaultMediaNotificationProvider build() {
            return new DefaultMediaNotificationProvider();
        }
    }

    public void setSmallIcon(int smallIconResourceId) {
        smallIcon = smallIconResourceId;
    }

    Notification createNotification(MediaLibraryService service, MediaSession session) {
        service.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Сейчас играет", NotificationManager.IMPORTANCE_LOW));
        MediaMetadata metadata = session.player.getMediaMetadata();
        Notification.Builder builder = new Notification.Builder(service, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(metadata.title)
                .setContentText(metadata.artist)
                .setContentIntent(session.getSessionActivity());
        int request = 0;
        // Each media button preference becomes a plain action drawn with the small icon, not with
        // the button's own icon as in Media3's media-style notification, and its tap sends the
        // custom action back to the service's onStartCommand.
        for (CommandButton button : session.getMediaButtonPreferences()) {
            Intent tap = new Intent(service, service.getClass())
                    .setAction(MediaLibraryService.ACTION_CUSTOM_COMMAND)
                    .putExtra(MediaLibraryService.EXTRA_CUSTOM_ACTION, button.sessionCommand.customAction);
            builder.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(service, smallIcon), button.displayName,
                    PendingIntent.getService(service, request++, tap,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
        }
        return builder.build();
    }
}
