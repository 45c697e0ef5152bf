// Stand-in for androidx.media3.session.MediaLibraryService: a MediaSessionService whose session also
// answers browsing (root, children, item, search) and tells browsers when a folder changes.
package androidx.media3.session;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public abstract class MediaLibraryService extends MediaSessionService {
    public static final String SERVICE_INTERFACE = "androidx.media3.session.MediaLibraryService";

    @Override public abstract MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo);

    /** Options a browser sends with a request; the car host here sends none. */
    public static final class LibraryParams {
        /**
         * No params can be built here, so browsers can only pass null; media3's LibraryParams
         * carries extras and recent, offline and suggested flags.
         */
        private LibraryParams() {}
    }

    public static final class MediaLibrarySession extends MediaSession {
        private MediaLibrarySession(Player player, Callback callback, List<CommandButton> customLayout) {
            super(player, callback, customLayout);
        }

        Callback libraryCallback() { return (Callback) callback; }

        /** Tells every connected browser that a folder's children changed. */
        public void notifyChildrenChanged(String parentId, int itemCount, LibraryParams params) {
            // Every connected browser hears this, while media3 tells only browsers subscribed to
            // the parent id and throws on an empty id or a negative count.
            for (ControllerInfo controller : controllers) {
                if (controller.controller instanceof MediaBrowser) {
                    ((MediaBrowser) controller.controller).childrenChanged(parentId, itemCount, params);
                }
            }
        }

        /** Tells one browser that results for its search are ready. */
        public void notifySearchResultChanged(ControllerInfo browser, String query, int itemCount,
                LibraryParams params) {
            if (controllers.contains(browser) && browser.controller instanceof MediaBrowser) {
                ((MediaBrowser) browser.controller).searchResultChanged(query, itemCount, params);
            }
        }

        public static final class Builder {
            private final Player player;
            private final Callback callback;
            private List<CommandButton> customLayout = ImmutableList.of();

            /**
             * The service is taken only for the signature, while media3 uses it as the session's
             * context.
             */
            public Builder(MediaLibraryService service, Player player, Callback callback) {
                this.player = player;
                this.callback = callback;
            }

            public Builder setCustomLayout(List<CommandButton> layout) {
                customLayout = ImmutableList.copyOf(layout);
                return this;
            }

            public MediaLibrarySession build() { return new MediaLibrarySession(player, callback, customLayout); }
        }

        public interface Callback extends MediaSession.Callback {
            default ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(MediaLibrarySession session,
                    ControllerInfo browser, LibraryParams params) {
                return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_NOT_SUPPORTED));
            }

            default ListenableFuture<LibraryResult<MediaItem>> onGetItem(MediaLibrarySession session,
                    ControllerInfo browser, String mediaId) {
                return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_NOT_SUPPORTED));
            }

            default ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
                    MediaLibrarySession session, ControllerInfo browser, String parentId, int page, int pageSize,
                    LibraryParams params) {
                return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_NOT_SUPPORTED));
            }

            default ListenableFuture<LibraryResult<Void>> onSearch(MediaLibrarySession session,
                    ControllerInfo browser, String query, LibraryParams params) {
                return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_NOT_SUPPORTED));
            }

            default ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(
                    MediaLibrarySession session, ControllerInfo browser, String query, int page, int pageSize,
                    LibraryParams params) {
                return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_NOT_SUPPORTED));
            }
        }
    }
}
