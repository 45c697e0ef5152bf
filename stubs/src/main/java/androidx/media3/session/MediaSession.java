// Stand-in for androidx.media3.session.MediaSession: ties a player to its callback and to the controllers
// connected to it in this process.
package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaSession {
    private final Player player;
    final Callback callback;
    final List<ControllerInfo> controllers = new CopyOnWriteArrayList<>();
    List<CommandButton> customLayout;
    Bundle sessionExtras = Bundle.EMPTY;

    MediaSession(Player player, Callback callback, List<CommandButton> customLayout) {
        this.player = player;
        this.callback = callback;
        this.customLayout = customLayout;
    }

    public final Player getPlayer() { return player; }

    /**
     * Only stores the layout; media3's setCustomLayout also sends the new layout to every
     * connected controller.
     */
    public final void setCustomLayout(List<CommandButton> layout) { customLayout = ImmutableList.copyOf(layout); }

    /**
     * Only stores the bundle; media3 also sends new session extras to every connected controller.
     */
    public final void setSessionExtras(Bundle extras) { sessionExtras = extras; }

    /** Disconnects every controller; the player stays with its owner. */
    public final void release() {
        for (ControllerInfo controller : controllers) controller.controller.disconnected();
        controllers.clear();
    }

    /** Asks the callback whether this controller may connect. */
    ConnectionResult connect(ControllerInfo controller) {
        ConnectionResult result = callback.onConnect(this, controller);
        if (result.isAccepted) {
            controllers.add(controller);
            callback.onPostConnect(this, controller);
        }
        return result;
    }

    void disconnect(ControllerInfo controller) {
        if (controllers.remove(controller)) callback.onDisconnected(this, controller);
    }

    /** A controller connected to this session. */
    public static final class ControllerInfo {
        final MediaController controller;

        ControllerInfo(MediaController controller) { this.controller = controller; }
    }

    public static final class ConnectionResult {
        /**
         * Both sets are empty in this stub, whereas media3's defaults hold its built-in session
         * (and library) commands.
         */
        public static final SessionCommands DEFAULT_SESSION_COMMANDS = SessionCommands.EMPTY;
        public static final SessionCommands DEFAULT_SESSION_AND_LIBRARY_COMMANDS = SessionCommands.EMPTY;
        public static final Player.Commands DEFAULT_PLAYER_COMMANDS =
                new Player.Commands.Builder().addAllCommands().build();

        public final boolean isAccepted;
        public final SessionCommands availableSessionCommands;
        public final Player.Commands availablePlayerCommands;

        private ConnectionResult(boolean accepted, SessionCommands session, Player.Commands player) {
            isAccepted = accepted;
            availableSessionCommands = session;
            availablePlayerCommands = player;
        }

        public static ConnectionResult accept(SessionCommands availableSessionCommands,
                Player.Commands availablePlayerCommands) {
            return new ConnectionResult(true, availableSessionCommands, availablePlayerCommands);
        }
    }

    public static final class MediaItemsWithStartPosition {
        public final ImmutableList<MediaItem> mediaItems;
        public final int startIndex;
        public final long startPositionMs;

        public MediaItemsWithStartPosition(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
            this.mediaItems = ImmutableList.copyOf(mediaItems);
            this.startIndex = startIndex;
            this.startPositionMs = startPositionMs;
        }
    }

    public interface Callback {
        default ConnectionResult onConnect(MediaSession session, ControllerInfo controller) {
            return ConnectionResult.accept(ConnectionResult.DEFAULT_SESSION_COMMANDS,
                    ConnectionResult.DEFAULT_PLAYER_COMMANDS);
        }

        default void onPostConnect(MediaSession session, ControllerInfo controller) {}

        default void onDisconnected(MediaSession session, ControllerInfo controller) {}

        default ListenableFuture<SessionResult> onCustomCommand(MediaSession session, ControllerInfo controller,
                SessionCommand customCommand, Bundle args) {
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        }

        /** By default only items that already carry a URI can be added. */
        default ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession session, ControllerInfo controller,
                List<MediaItem> mediaItems) {
            for (MediaItem item : mediaItems) {
                if (item.localConfiguration == null) {
                    return Futures.immediateFailedFuture(new UnsupportedOperationException());
                }
            }
            return Futures.immediateFuture(mediaItems);
        }

        default ListenableFuture<MediaItemsWithStartPosition> onSetMediaItems(MediaSession session,
                ControllerInfo controller, List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
            return Futures.transform(onAddMediaItems(session, controller, mediaItems),
                    items -> new MediaItemsWithStartPosition(items, startIndex, startPositionMs),
                    MoreExecutors.directExecutor());
        }
    }
}
