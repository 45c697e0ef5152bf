// Stand-in for androidx.media3.session.MediaController: binds the session service through
// Context.bindService as on Android, connects to the session it returns, then drives the session's player.
// Items it adds or sets go through the session callback's onAddMediaItems / onSetMediaItems first; its
// commands reach the player in the order they were given, each waiting for the one before.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Calls are accepted from any thread here; media3 throws IllegalStateException when a controller
 * method is called off its application thread.
 */
public class MediaController implements Player {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Item callbacks resume on the main looper in this stub; media3 uses the controller's
     * application looper, which is the building thread's looper unless set.
     */
    private final Executor onMain = r -> {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    };
    private final List<Listener> listeners = new ArrayList<>();
    private final ArrayDeque<Supplier<ListenableFuture<?>>> commands = new ArrayDeque<>();
    private boolean waiting;
    private ServiceConnection connection;
    MediaSession session;
    MediaSession.ControllerInfo info;
    private SessionCommands allowed = SessionCommands.EMPTY;

    MediaController(Context context) {
        this.context = context;
    }

    public static final class Builder {
        private final Context context;
        private final SessionToken token;

        public Builder(Context context, SessionToken token) {
            this.context = context;
            this.token = token;
        }

        public ListenableFuture<MediaController> buildAsync() {
            return new MediaController(context).connect(token);
        }
    }

    /** Binds the token's service and completes once its session has accepted this controller. */
    <T extends MediaController> ListenableFuture<T> connect(SessionToken token) {
        SettableFuture<T> future = SettableFuture.create();
        @SuppressWarnings("unchecked") T self = (T) this;
        connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                if (future.isCancelled()) {
                    unbind();
                    return;
                }
                if (!(binder instanceof MediaSessionService.SessionBinder)) {
                    fail(future, "Not a media session service: " + name);
                    return;
                }
                MediaSession.ControllerInfo me =
                        new MediaSession.ControllerInfo(self);
                MediaSession found = ((MediaSessionService.SessionBinder) binder).service.onGetSession(me);
                MediaSession.ConnectionResult result = found == null ? null : found.connect(me);
                if (result == null || !result.isAccepted) {
                    fail(future, "The session rejected the connection");
                    return;
                }
                session = found;
                info = me;
                allowed = result.availableSessionCommands;
                future.set(self);
            }

            @Override public void onServiceDisconnected(ComponentName name) {
                disconnected();
            }
        };
        Intent intent = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(token.component);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            fail(future, "Cannot bind " + token.component);
        }
        return future;
    }

    private void fail(SettableFuture<?> future, String why) {
        unbind();
        future.setException(new SecurityException(why));
    }

    private void unbind() {
        if (connection == null) return;
        try {
            context.unbindService(connection);
        } catch (IllegalArgumentException notBound) {
            // Nothing was bound.
        }
        connection = null;
    }

    /** The session went away: this controller no longer reaches its player. */
    void disconnected() {
        if (session != null) {
            for (Listener listener : listeners) session.getPlayer().removeListener(listener);
        }
        listeners.clear();
        session = null;
        unbind();
    }

    public static void releaseFuture(Future<? extends MediaController> future) {
        if (future.cancel(true)) return;
        try {
            ((MediaController) future.get()).release();
        } catch (Exception failed) {
            // Never connected: nothing to release.
        }
    }

    public void release() {
        MediaSession from = session;
        MediaSession.ControllerInfo me = info;
        disconnected();
        if (from != null) from.disconnect(me);
    }

    public Bundle getSessionExtras() { return session == null ? Bundle.EMPTY : session.sessionExtras; }

    public ListenableFuture<SessionResult> sendCustomCommand(SessionCommand command, Bundle args) {
        if (session == null) {
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_SESSION_DISCONNECTED));
        }
        if (!allowed.contains(command)) {
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED));
        }
        return session.callback.onCustomCommand(session, info, command, args);
    }

    /** Runs commands in order; one that returns an unfinished future holds the rest until it is done. */
    private void enqueue(Supplier<ListenableFuture<?>> command) {
        commands.add(command);
        if (!waiting) drain();
    }

    private void drain() {
        while (!commands.isEmpty()) {
            if (session == null) {
                commands.clear();
                return;
            }
            ListenableFuture<?> pending = commands.poll().get();
            if (pending != null && !pending.isDone()) {
                waiting = true;
                pending.addListener(() -> {
                    waiting = false;
                    drain();
                }, onMain);
                return;
            }
        }
    }

    /**
     * Player commands are passed on without checking which commands the player makes available,
     * while media3 drops one the session has not made available.
     */
    private void run(Runnable command) {
        enqueue(() -> {
            command.run();
            return null;
        });
    }

    private <T> void withItems(Supplier<ListenableFuture<T>> callback, Consumer<T> apply) {
        enqueue(() -> {
            ListenableFuture<T> asked = callback.get();
            ListenableFuture<Object> done = Futures.transform(asked, result -> {
                if (session != null) apply.accept(result);
                return result;
            }, onMain);
            done.addListener(() -> {
                try {
                    done.get();
                } catch (Exception e) {
                    Log.w("MediaController", "The session did not take the items", e);
                }
            }, MoreExecutors.directExecutor());
            return done;
        });
    }

    /**
     * Getters and addListener reach the session's player directly and throw NullPointerException
     * once the controller is disconnected or released, which media3 does not.
     */
    private Player player() { return session.getPlayer(); }

    @Override public void addListener(Listener listener) {
        listeners.add(listener);
        // The listener is registered on the session's player itself, so its callbacks name that
        // player rather than this controller, unlike media3.
        player().addListener(listener);
    }

    @Override public void removeListener(Listener listener) {
        listeners.remove(listener);
        if (session != null) player().removeListener(listener);
    }

    @Override public void setMediaItem(MediaItem mediaItem) {
        setMediaItems(Collections.singletonList(mediaItem));
    }

    @Override public void setMediaItems(List<MediaItem> mediaItems) {
        setMediaItems(mediaItems, C.INDEX_UNSET, C.TIME_UNSET);
    }

    @Override public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        List<MediaItem> items = new ArrayList<>(mediaItems);
        withItems(() -> session.callback.onSetMediaItems(session, info, items, startIndex, startPositionMs),
                r -> player().setMediaItems(r.mediaItems, r.startIndex, r.startPositionMs));
    }

    @Override public void addMediaItem(MediaItem mediaItem) {
        addMediaItems(Collections.singletonList(mediaItem));
    }

    @Override public void addMediaItems(List<MediaItem> mediaItems) {
        List<MediaItem> items = new ArrayList<>(mediaItems);
        withItems(() -> session.callback.onAddMediaItems(session, info, items), r -> player().addMediaItems(r));
    }

    /** The one item the callback returns for the one given replaces it. */
    @Override public void replaceMediaItem(int index, MediaItem mediaItem) {
        withItems(() -> session.callback.onAddMediaItems(session, info, Collections.singletonList(mediaItem)),
                r -> player().replaceMediaItem(index, r.get(0)));
    }

    @Override public void moveMediaItem(int currentIndex, int newIndex) {
        run(() -> player().moveMediaItem(currentIndex, newIndex));
    }

    @Override public void removeMediaItem(int index) { run(() -> player().removeMediaItem(index)); }

    @Override public void clearMediaItems() { run(() -> player().clearMediaItems()); }

    @Override public void prepare() { run(() -> player().prepare()); }

    @Override public void play() { run(() -> player().play()); }

    @Override public void pause() { run(() -> player().pause()); }

    @Override public void stop() { run(() -> player().stop()); }

    @Override public void setPlayWhenReady(boolean playWhenReady) {
        run(() -> player().setPlayWhenReady(playWhenReady));
    }

    @Override public void seekTo(long positionMs) { run(() -> player().seekTo(positionMs)); }

    @Override public void seekTo(int mediaItemIndex, long positionMs) {
        run(() -> player().seekTo(mediaItemIndex, positionMs));
    }

    @Override public void seekToNextMediaItem() { run(() -> player().seekToNextMediaItem()); }

    @Override public void seekToPreviousMediaItem() { run(() -> player().seekToPreviousMediaItem()); }

    @Override public void setPlaybackSpeed(float speed) { run(() -> player().setPlaybackSpeed(speed)); }

    @Override public void setRepeatMode(int repeatMode) { run(() -> player().setRepeatMode(repeatMode)); }

    @Override public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        run(() -> player().setShuffleModeEnabled(shuffleModeEnabled));
    }

    @Override public int getMediaItemCount() { return player().getMediaItemCount(); }

    @Override public MediaItem getMediaItemAt(int index) { return player().getMediaItemAt(index); }

    @Override public MediaItem getCurrentMediaItem() { return player().getCurrentMediaItem(); }

    @Override public int getCurrentMediaItemIndex() { return player().getCurrentMediaItemIndex(); }

    @Override public Timeline getCurrentTimeline() { return player().getCurrentTimeline(); }

    @Override public boolean getPlayWhenReady() { return player().getPlayWhenReady(); }

    @Override public boolean isPlaying() { return player().isPlaying(); }

    @Override public int getPlaybackState() { return player().getPlaybackState(); }

    @Override public PlaybackException getPlayerError() { return player().getPlayerError(); }

    @Override public boolean hasNextMediaItem() { return player().hasNextMediaItem(); }

    @Override public boolean hasPreviousMediaItem() { return player().hasPreviousMediaItem(); }

    @Override public long getCurrentPosition() { return player().getCurrentPosition(); }

    @Override public long getDuration() { return player().getDuration(); }

    @Override public int getBufferedPercentage() { return player().getBufferedPercentage(); }

    @Override public PlaybackParameters getPlaybackParameters() { return player().getPlaybackParameters(); }

    @Override public int getRepeatMode() { return player().getRepeatMode(); }

    @Override public boolean getShuffleModeEnabled() { return player().getShuffleModeEnabled(); }
}
