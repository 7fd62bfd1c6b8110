// Stand-in for androidx.media3.common.MediaItem: an id, an address and what the item shows.
package androidx.media3.common;

import android.net.Uri;

import androidx.annotation.Nullable;

public final class MediaItem {
    public final String mediaId;
    @Nullable
    public final LocalConfiguration localConfiguration;
    public final MediaMetadata mediaMetadata;

    private MediaItem(String mediaId, @Nullable LocalConfiguration localConfiguration,
                      MediaMetadata mediaMetadata) {
        this.mediaId = mediaId;
        this.localConfiguration = localConfiguration;
        this.mediaMetadata = mediaMetadata;
    }

    /**
     * Holds only the address here; the library's LocalConfiguration also carries a MIME type, DRM,
     * subtitle and other settings.
     */
    public static final class LocalConfiguration {
        public final Uri uri;

        private LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }

    public static final class Builder {
        private String mediaId = "";
        @Nullable
        private Uri uri;
        private MediaMetadata mediaMetadata = MediaMetadata.EMPTY;

        public Builder setMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder setUri(@Nullable String uri) {
            this.uri = uri == null ? null : Uri.parse(uri);
            return this;
        }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) {
            this.mediaMetadata = mediaMetadata;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(mediaId, uri == null ? null : new LocalConfiguration(uri),
                    mediaMetadata);
        }
    }
}
