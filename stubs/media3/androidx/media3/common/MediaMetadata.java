// Stand-in for androidx.media3.common.MediaMetadata: the text, artwork, extras and browse flags
// that an item shows to the screen, the notification and car clients.
package androidx.media3.common;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * Has no equals or hashCode, so two metadata objects match only when they are the same instance;
 * the library's class compares their fields.
 */
public final class MediaMetadata {
    public static final int PICTURE_TYPE_FRONT_COVER = 3;
    public static final int MEDIA_TYPE_PODCAST_EPISODE = 7;
    public static final int MEDIA_TYPE_RADIO_STATION = 10;
    public static final int MEDIA_TYPE_FOLDER_MIXED = 20;
    public static final int MEDIA_TYPE_FOLDER_RADIO_STATIONS = 31;
    public static final MediaMetadata EMPTY = new Builder().build();

    @Nullable public final CharSequence title;
    @Nullable public final CharSequence artist;
    @Nullable public final CharSequence albumTitle;
    @Nullable public final CharSequence subtitle;
    @Nullable public final Bundle extras;
    @Nullable public final byte[] artworkData;
    @Nullable public final Integer artworkDataType;
    @Nullable public final Uri artworkUri;
    @Nullable public final Boolean isBrowsable;
    @Nullable public final Boolean isPlayable;
    @Nullable public final Integer mediaType;

    private MediaMetadata(Builder b) {
        title = b.title;
        artist = b.artist;
        albumTitle = b.albumTitle;
        subtitle = b.subtitle;
        extras = b.extras;
        artworkData = b.artworkData;
        artworkDataType = b.artworkDataType;
        artworkUri = b.artworkUri;
        isBrowsable = b.isBrowsable;
        isPlayable = b.isPlayable;
        mediaType = b.mediaType;
    }

    public Builder buildUpon() {
        Builder b = new Builder();
        b.title = title;
        b.artist = artist;
        b.albumTitle = albumTitle;
        b.subtitle = subtitle;
        b.extras = extras;
        b.artworkData = artworkData;
        b.artworkDataType = artworkDataType;
        b.artworkUri = artworkUri;
        b.isBrowsable = isBrowsable;
        b.isPlayable = isPlayable;
        b.mediaType = mediaType;
        return b;
    }

    public static final class Builder {
        private CharSequence title;
        private CharSequence artist;
        private CharSequence albumTitle;
        private CharSequence subtitle;
        private Bundle extras;
        private byte[] artworkData;
        private Integer artworkDataType;
        private Uri artworkUri;
        private Boolean isBrowsable;
        private Boolean isPlayable;
        private Integer mediaType;

        public Builder setTitle(@Nullable CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(@Nullable CharSequence artist) {
            this.artist = artist;
            return this;
        }

        public Builder setAlbumTitle(@Nullable CharSequence albumTitle) {
            this.albumTitle = albumTitle;
            return this;
        }

        public Builder setSubtitle(@Nullable CharSequence subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setExtras(@Nullable Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setArtworkData(@Nullable byte[] artworkData, @Nullable Integer artworkDataType) {
            this.artworkData = artworkData;
            this.artworkDataType = artworkDataType;
            return this;
        }

        public Builder setArtworkUri(@Nullable Uri artworkUri) {
            this.artworkUri = artworkUri;
            return this;
        }

        public Builder setIsBrowsable(@Nullable Boolean isBrowsable) {
            this.isBrowsable = isBrowsable;
            return this;
        }

        public Builder setIsPlayable(@Nullable Boolean isPlayable) {
            this.isPlayable = isPlayable;
            return this;
        }

        public Builder setMediaType(@Nullable Integer mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public MediaMetadata build() {
            return new MediaMetadata(this);
        }
    }
}
