// Stand-in for the player that androidx.media3.exoplayer.ExoPlayer.Builder builds. A renderer stand-in:
// it keeps the playlist, current index, play/pause, state, a position driven by the clock, speed, repeat and
// shuffle, and fires the listener events; it decodes nothing. Preparing an item opens it, on a loading thread,
// through its media source's data sources (content, file and android.resource URIs are read, resolvers run)
// and reports a source error when that fails.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class PlaylistPlayer implements ExoPlayer {
    private final MediaSource.Factory sourceFactory;
    private final Handler handler;
    private final ExecutorService loader = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ExoPlayer:Loader");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<MediaItem> items = new ArrayList<>();
    private final List<MediaSource> sources = new ArrayList<>();
    private final List<Object> uids = new ArrayList<>();
    private int[] shuffled = new int[0];
    private Timeline timeline = Timeline.EMPTY;
    private int index;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private PlaybackException error;
    private long positionMs;
    private long anchorMs;
    private float speed = 1f;
    private int repeatMode = REPEAT_MODE_OFF;
    private boolean shuffle;
    private int loadGeneration;
    private boolean released;
    private final Runnable endOfItem = this::endOfItem;

    PlaylistPlayer(Context context, Looper looper, MediaSource.Factory sourceFactory) {
        this.sourceFactory = sourceFactory != null ? sourceFactory
                : new DefaultMediaSourceFactory(new DefaultDataSource.Factory(context,
                        new DefaultHttpDataSource.Factory()));
        this.handler = new Handler(looper);
    }

    /** What listeners compare against after a change. */
    private final class Before {
        final Object uid = currentUid();
        final int index = PlaylistPlayer.this.index;
        final MediaItem item = getCurrentMediaItem();
        final long position = getCurrentPosition();
        final int state = PlaylistPlayer.this.state;
        final boolean playWhenReady = PlaylistPlayer.this.playWhenReady;
        final boolean playing = isPlaying();
        final int repeatMode = PlaylistPlayer.this.repeatMode;
        final boolean shuffle = PlaylistPlayer.this.shuffle;
        final float speed = PlaylistPlayer.this.speed;
        final PlaybackException error = PlaylistPlayer.this.error;
    }

    private Before begin() {
        Before before = new Before();
        positionMs = before.position;
        anchorMs = SystemClock.elapsedRealtime();
        return before;
    }

    /** Fires the events of one change; a negative reason means "none". */
    private void end(Before b, int timelineReason, int transitionReason, int discontinuityReason) {
        anchorMs = SystemClock.elapsedRealtime();
        Set<Integer> events = new HashSet<>();
        if (timelineReason >= 0) {
            timeline = new Timeline(uids, shuffled);
            Timeline now = timeline;
            fire(events, EVENT_TIMELINE_CHANGED, l -> l.onTimelineChanged(now, timelineReason));
        }
        if (transitionReason == MEDIA_ITEM_TRANSITION_REASON_REPEAT || !Objects.equals(b.uid, currentUid())) {
            MediaItem item = getCurrentMediaItem();
            int reason = transitionReason < 0 ? MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED : transitionReason;
            fire(events, EVENT_MEDIA_ITEM_TRANSITION, l -> l.onMediaItemTransition(item, reason));
        }
        if (discontinuityReason >= 0) {
            PositionInfo old = new PositionInfo(b.index, b.item, b.position);
            PositionInfo now = new PositionInfo(index, getCurrentMediaItem(), positionMs);
            fire(events, EVENT_POSITION_DISCONTINUITY,
                    l -> l.onPositionDiscontinuity(old, now, discontinuityReason));
        }
        if (b.state != state) {
            int s = state;
            fire(events, EVENT_PLAYBACK_STATE_CHANGED, l -> l.onPlaybackStateChanged(s));
        }
        if (b.playWhenReady != playWhenReady) {
            boolean p = playWhenReady;
            // Only these user calls change playWhenReady, always with the user-request reason;
            // media3 also changes it itself on audio focus loss or audio becoming noisy when the
            // builder asks it to handle them.
            fire(events, EVENT_PLAY_WHEN_READY_CHANGED,
                    l -> l.onPlayWhenReadyChanged(p, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST));
        }
        if (b.playing != isPlaying()) {
            boolean p = isPlaying();
            fire(events, EVENT_IS_PLAYING_CHANGED, l -> l.onIsPlayingChanged(p));
        }
        if (b.repeatMode != repeatMode) {
            int r = repeatMode;
            fire(events, EVENT_REPEAT_MODE_CHANGED, l -> l.onRepeatModeChanged(r));
        }
        if (b.shuffle != shuffle) {
            boolean s = shuffle;
            fire(events, EVENT_SHUFFLE_MODE_ENABLED_CHANGED, l -> l.onShuffleModeEnabledChanged(s));
        }
        if (b.speed != speed) {
            PlaybackParameters p = new PlaybackParameters(speed);
            fire(events, EVENT_PLAYBACK_PARAMETERS_CHANGED, l -> l.onPlaybackParametersChanged(p));
        }
        if (b.error != error) {
            PlaybackException e = error;
            fire(events, EVENT_PLAYER_ERROR, l -> {
                l.onPlayerErrorChanged(e);
                if (e != null) l.onPlayerError(e);
            });
        }
        handler.removeCallbacks(endOfItem);
        long duration = getDuration();
        if (isPlaying() && duration != C.TIME_UNSET) {
            // Playback ends on a timer, not at the end of decoded media: the rest of the duration
            // divided by speed, so 10000 ms with 4000 ms played at speed 2 fires after 3000 ms; an
            // item whose metadata has no duration never ends on its own, where media3 would end it
            // when its stream ends.
            handler.postDelayed(endOfItem, (long) (Math.max(0, duration - positionMs) / speed));
        }
        if (!events.isEmpty()) {
            Events all = new Events(events);
            for (Listener l : listeners) l.onEvents(this, all);
        }
    }

    private void fire(Set<Integer> events, int event, Consumer<Listener> call) {
        events.add(event);
        for (Listener l : listeners) call.accept(l);
    }

    private Object currentUid() {
        return index < uids.size() ? uids.get(index) : null;
    }

    private void playlistChanged() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) order.add(i);
        // Each playlist change draws a fresh random order of all items; media3's default shuffle
        // order keeps the relative order of items already in it when items are added or removed.
        Collections.shuffle(order);
        shuffled = order.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Starts preparing the current item once the player has been prepared. */
    private void load() {
        int run = ++loadGeneration;
        if (items.isEmpty()) {
            state = STATE_ENDED;
            return;
        }
        state = STATE_BUFFERING;
        MediaSource source = sources.get(index);
        Object uid = uids.get(index);
        loader.execute(() -> {
            PlaybackException failure = open(source, uid);
            handler.post(() -> {
                if (released || run != loadGeneration) return;
                Before before = begin();
                error = failure;
                state = failure == null ? STATE_READY : STATE_IDLE;
                end(before, -1, -1, -1);
            });
        });
    }

    private PlaybackException open(MediaSource source, Object uid) {
        int code;
        Exception cause;
        try {
            source.open();
            return null;
        } catch (FileNotFoundException e) {
            code = PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND;
            cause = e;
        } catch (SecurityException e) {
            code = PlaybackException.ERROR_CODE_IO_NO_PERMISSION;
            cause = e;
        } catch (Exception e) {
            code = PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
            cause = e;
        }
        return new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, cause, code,
                new MediaSource.MediaPeriodId(uid));
    }

    private void endOfItem() {
        if (released) return;
        Before before = begin();
        int next = timeline.getNextWindowIndex(index, repeatMode, shuffle);
        if (next == C.INDEX_UNSET) {
            positionMs = getDuration();
            state = STATE_ENDED;
            end(before, -1, -1, -1);
            return;
        }
        boolean same = next == index;
        index = next;
        positionMs = 0;
        if (!same) load();
        end(before, -1, same ? MEDIA_ITEM_TRANSITION_REASON_REPEAT : MEDIA_ITEM_TRANSITION_REASON_AUTO,
                DISCONTINUITY_REASON_AUTO_TRANSITION);
    }

    private boolean prepared() {
        return state != STATE_IDLE;
    }

    @Override public void addListener(Listener listener) { listeners.add(listener); }

    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    @Override public void setMediaSource(MediaSource mediaSource) {
        Before before = begin();
        items.clear();
        sources.clear();
        uids.clear();
        add(mediaSource);
        index = 0;
        positionMs = 0;
        if (prepared()) load();
        end(before, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED, -1,
                before.item != null ? DISCONTINUITY_REASON_REMOVE : -1);
    }

    private void add(MediaSource source) {
        items.add(source.getMediaItem());
        sources.add(source);
        uids.add(new Object());
    }

    private List<MediaSource> sourcesFor(List<MediaItem> mediaItems) {
        List<MediaSource> out = new ArrayList<>();
        for (MediaItem item : mediaItems) out.add(sourceFactory.createMediaSource(item));
        return out;
    }

    @Override public void setMediaItem(MediaItem mediaItem) {
        setMediaItems(Collections.singletonList(mediaItem));
    }

    @Override public void setMediaItems(List<MediaItem> mediaItems) {
        setMediaItems(mediaItems, 0, 0);
    }

    @Override public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        List<MediaSource> added = sourcesFor(mediaItems);
        Before before = begin();
        items.clear();
        sources.clear();
        uids.clear();
        added.forEach(this::add);
        playlistChanged();
        // C.INDEX_UNSET restarts at item 0, position 0 here; media3's Player keeps the current
        // item and position when C.INDEX_UNSET is passed.
        index = startIndex == C.INDEX_UNSET ? 0 : startIndex;
        positionMs = startPositionMs == C.TIME_UNSET ? 0 : startPositionMs;
        if (prepared()) load();
        end(before, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED, -1,
                before.item != null ? DISCONTINUITY_REASON_REMOVE : -1);
    }

    @Override public void addMediaItem(MediaItem mediaItem) {
        addMediaItems(Collections.singletonList(mediaItem));
    }

    @Override public void addMediaItems(List<MediaItem> mediaItems) {
        List<MediaSource> added = sourcesFor(mediaItems);
        Before before = begin();
        boolean wasEmpty = items.isEmpty();
        added.forEach(this::add);
        playlistChanged();
        if (wasEmpty && prepared()) load();
        end(before, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED, -1, -1);
    }

    @Override public void replaceMediaItem(int index, MediaItem mediaItem) {
        MediaSource source = sourceFactory.createMediaSource(mediaItem);
        Before before = begin();
        items.set(index, mediaItem);
        sources.set(index, source);
        uids.set(index, new Object());
        if (index == this.index && prepared()) load();
        end(before, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED, -1, -1);
    }

    @Override public void moveMediaItem(int currentIndex, int newIndex) {
        Before before = begin();
        Object current = currentUid();
        items.add(newIndex, items.remove(currentIndex));
        sources.add(newIndex, sources.remove(currentIndex));
        uids.add(newIndex, uids.remove(currentIndex));
        index = Math.max(0, uids.indexOf(current));
        playlistChanged();
        end(before, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED, -1, -1);
    }

    @Override public void removeMediaItem(int index) {
        Before before = begin();
        items.remove(index);
        sources.remove(index);
        uids.remove(index);
        playlistChanged();
        boolean current = index == this.index;
        if (index < this.index) this.index--;
        if (current) {
            this.index = Math.max(0, Math.min(index, items.size() - 1));
            positionMs = 0;
            if (prepared()) load();
        }
        end(before, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED, -1, current ? DISCONTINUITY_REASON_REMOVE : -1);
    }

    @Override public void clearMediaItems() {
        Before before = begin();
        items.clear();
        sources.clear();
        uids.clear();
        playlistChanged();
        index = 0;
        positionMs = 0;
        if (prepared()) load();
        end(before, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED, -1,
                before.item != null ? DISCONTINUITY_REASON_REMOVE : -1);
    }

    @Override public int getMediaItemCount() { return items.size(); }

    @Override public MediaItem getMediaItemAt(int index) { return items.get(index); }

    @Override public MediaItem getCurrentMediaItem() {
        return index < items.size() ? items.get(index) : null;
    }

    @Override public int getCurrentMediaItemIndex() { return index; }

    @Override public Timeline getCurrentTimeline() { return timeline; }

    @Override public void prepare() {
        if (state != STATE_IDLE) return;
        Before before = begin();
        error = null;
        load();
        end(before, -1, -1, -1);
    }

    @Override public void play() { setPlayWhenReady(true); }

    @Override public void pause() { setPlayWhenReady(false); }

    @Override public void setPlayWhenReady(boolean playWhenReady) {
        Before before = begin();
        this.playWhenReady = playWhenReady;
        end(before, -1, -1, -1);
    }

    @Override public void stop() {
        Before before = begin();
        loadGeneration++;
        state = STATE_IDLE;
        error = null;
        end(before, -1, -1, -1);
    }

    @Override public void release() {
        released = true;
        loadGeneration++;
        loader.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        state = STATE_IDLE;
    }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }

    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }

    @Override public int getPlaybackState() { return state; }

    @Override public PlaybackException getPlayerError() { return error; }

    @Override public void seekTo(long positionMs) { seekTo(index, positionMs); }

    @Override public void seekTo(int mediaItemIndex, long positionMs) {
        Before before = begin();
        boolean other = mediaItemIndex != index;
        index = mediaItemIndex;
        this.positionMs = Math.max(0, positionMs);
        long duration = getDuration();
        if (duration != C.TIME_UNSET) this.positionMs = Math.min(this.positionMs, duration);
        if ((other && prepared()) || state == STATE_ENDED) load();
        end(before, -1, MEDIA_ITEM_TRANSITION_REASON_SEEK, DISCONTINUITY_REASON_SEEK);
    }

    private int neighbour(boolean next) {
        int mode = repeatMode == REPEAT_MODE_ONE ? REPEAT_MODE_OFF : repeatMode;
        return next ? timeline.getNextWindowIndex(index, mode, shuffle)
                : timeline.getPreviousWindowIndex(index, mode, shuffle);
    }

    @Override public boolean hasNextMediaItem() { return neighbour(true) != C.INDEX_UNSET; }

    @Override public boolean hasPreviousMediaItem() { return neighbour(false) != C.INDEX_UNSET; }

    @Override public void seekToNextMediaItem() {
        int next = neighbour(true);
        if (next != C.INDEX_UNSET) seekTo(next, 0);
    }

    @Override public void seekToPreviousMediaItem() {
        int previous = neighbour(false);
        if (previous != C.INDEX_UNSET) seekTo(previous, 0);
    }

    @Override public long getCurrentPosition() {
        long position = positionMs;
        // The position comes from the clock alone, not from rendered media: 1000 ms stored plus
        // 2000 ms elapsed at speed 1.5 reads as 4000 ms, capped at the duration.
        if (isPlaying()) position += (long) ((SystemClock.elapsedRealtime() - anchorMs) * speed);
        long duration = getDuration();
        return duration == C.TIME_UNSET ? position : Math.min(position, duration);
    }

    @Override public long getDuration() {
        MediaItem item = getCurrentMediaItem();
        // The duration is read from the item's metadata; media3 takes it from the loaded media, so
        // an item without a durationMs here reports C.TIME_UNSET even once ready.
        Long duration = item == null ? null : item.mediaMetadata.durationMs;
        return duration == null ? C.TIME_UNSET : duration;
    }

    @Override public int getBufferedPercentage() {
        // Buffering is all or nothing here, 100 once ready or ended and 0 otherwise; media3
        // computes it from the buffered position against the duration.
        return state == STATE_READY || state == STATE_ENDED ? 100 : 0;
    }

    @Override public PlaybackParameters getPlaybackParameters() { return new PlaybackParameters(speed); }

    @Override public void setPlaybackSpeed(float speed) {
        PlaybackParameters checked = new PlaybackParameters(speed);
        Before before = begin();
        this.speed = checked.speed;
        end(before, -1, -1, -1);
    }

    @Override public int getRepeatMode() { return repeatMode; }

    @Override public void setRepeatMode(int repeatMode) {
        Before before = begin();
        this.repeatMode = repeatMode;
        end(before, -1, -1, -1);
    }

    @Override public boolean getShuffleModeEnabled() { return shuffle; }

    @Override public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        Before before = begin();
        shuffle = shuffleModeEnabled;
        end(before, -1, -1, -1);
    }
}
