// Stand-in for androidx.media3.session.MediaBrowser: a MediaController that also asks the
// library callbacks for the browse tree, as Android Auto does.
package androidx.media3.session;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

public final class MediaBrowser extends MediaController {
    private MediaBrowser(Context context) {
        super(context);
    }

    public static final class Builder {
        private final Context context;
        private final SessionToken token;

        public Builder(Context context, SessionToken token) {
            this.context = context;
            this.token = token;
        }

        public ListenableFuture<MediaBrowser> buildAsync() {
            return connect(new MediaBrowser(context), token);
        }
    }

    private MediaLibraryService.MediaLibrarySession library() {
        return (MediaLibraryService.MediaLibrarySession) session;
    }

    public ListenableFuture<LibraryResult<MediaItem>> getLibraryRoot(
            @Nullable MediaLibraryService.LibraryParams params) {
        return session.callback.onGetLibraryRoot(library(), controllerInfo, params);
    }

    /**
     * The arguments go unchecked to the callback, on the caller's thread, whereas Media3 rejects
     * an empty parentId, a negative page or a pageSize below one.
     */
    public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> getChildren(
            String parentId, int page, int pageSize, @Nullable MediaLibraryService.LibraryParams params) {
        return session.callback.onGetChildren(library(), controllerInfo, parentId, page, pageSize,
                params);
    }

    public ListenableFuture<LibraryResult<MediaItem>> getItem(String mediaId) {
        return session.callback.onGetItem(library(), controllerInfo, mediaId);
    }
}
