// Stand-in for androidx.media3.session.LibraryResult: an item, a list of items or an error code.
package androidx.media3.session;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class LibraryResult<V> {
    public static final int RESULT_SUCCESS = 0;

    public final int resultCode;
    @Nullable
    public final V value;
    @Nullable
    public final MediaLibraryService.LibraryParams params;

    private LibraryResult(int resultCode, @Nullable V value,
                          @Nullable MediaLibraryService.LibraryParams params) {
        this.resultCode = resultCode;
        this.value = value;
        this.params = params;
    }

    /**
     * No item is checked here, whereas Media3 rejects an item whose media ID is empty or whose
     * metadata leaves browsable or playable unset.
     */
    public static LibraryResult<MediaItem> ofItem(MediaItem item,
                                                  @Nullable MediaLibraryService.LibraryParams params) {
        return new LibraryResult<>(RESULT_SUCCESS, item, params);
    }

    public static LibraryResult<ImmutableList<MediaItem>> ofItemList(
            List<MediaItem> items, @Nullable MediaLibraryService.LibraryParams params) {
        return new LibraryResult<>(RESULT_SUCCESS, ImmutableList.copyOf(items), params);
    }

    public static <V> LibraryResult<V> ofError(int errorCode) {
        return new LibraryResult<>(errorCode, null, null);
    }
}
