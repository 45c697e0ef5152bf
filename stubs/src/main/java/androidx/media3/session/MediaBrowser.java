// Stand-in for androidx.media3.session.MediaBrowser: a MediaController that also browses the library
// session (root, children, item, search) through its callback and hears when folders or searches change.
package androidx.media3.session;

import android.content.Context;

import androidx.media3.common.MediaItem;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class MediaBrowser extends MediaController {
    private final Listener listener;

    private MediaBrowser(Context context, Listener listener) {
        super(context);
        this.listener = listener;
    }

    public interface Listener {
        default void onChildrenChanged(MediaBrowser browser, String parentId, int itemCount,
                MediaLibraryService.LibraryParams params) {}

        default void onSearchResultChanged(MediaBrowser browser, String query, int itemCount,
                MediaLibraryService.LibraryParams params) {}
    }

    public static final class Builder {
        private final Context context;
        private final SessionToken token;
        private Listener listener = new Listener() {};

        public Builder(Context context, SessionToken token) {
            this.context = context;
            this.token = token;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public ListenableFuture<MediaBrowser> buildAsync() {
            return new MediaBrowser(context, listener).connect(token);
        }
    }

    void childrenChanged(String parentId, int itemCount, MediaLibraryService.LibraryParams params) {
        listener.onChildrenChanged(this, parentId, itemCount, params);
    }

    void searchResultChanged(String query, int itemCount, MediaLibraryService.LibraryParams params) {
        listener.onSearchResultChanged(this, query, itemCount, params);
    }

    private MediaLibraryService.MediaLibrarySession library() {
        return session instanceof MediaLibraryService.MediaLibrarySession
                ? (MediaLibraryService.MediaLibrarySession) session : null;
    }

    private static <V> ListenableFuture<LibraryResult<V>> unreachable() {
        return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_SESSION_DISCONNECTED));
    }

    public ListenableFuture<LibraryResult<MediaItem>> getLibraryRoot(MediaLibraryService.LibraryParams params) {
        MediaLibraryService.MediaLibrarySession s = library();
        // Browse calls skip the check media3 makes against the commands the session granted, where
        // a missing one gives RESULT_ERROR_PERMISSION_DENIED.
        return s == null ? unreachable() : s.libraryCallback().onGetLibraryRoot(s, info, params);
    }

    /**
     * Takes any parent id, page and page size, while media3 throws on an empty parent id, a
     * negative page or a page size below one.
     */
    public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> getChildren(String parentId, int page,
            int pageSize, MediaLibraryService.LibraryParams params) {
        MediaLibraryService.MediaLibrarySession s = library();
        return s == null ? unreachable() : s.libraryCallback().onGetChildren(s, info, parentId, page, pageSize, params);
    }

    public ListenableFuture<LibraryResult<MediaItem>> getItem(String mediaId) {
        MediaLibraryService.MediaLibrarySession s = library();
        return s == null ? unreachable() : s.libraryCallback().onGetItem(s, info, mediaId);
    }

    /**
     * An empty query is passed on here, while media3 throws.
     */
    public ListenableFuture<LibraryResult<Void>> search(String query, MediaLibraryService.LibraryParams params) {
        MediaLibraryService.MediaLibrarySession s = library();
        return s == null ? unreachable() : s.libraryCallback().onSearch(s, info, query, params);
    }

    public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> getSearchResult(String query, int page,
            int pageSize, MediaLibraryService.LibraryParams params) {
        MediaLibraryService.MediaLibrarySession s = library();
        return s == null ? unreachable()
                : s.libraryCallback().onGetSearchResult(s, info, query, page, pageSize, params);
    }
}
