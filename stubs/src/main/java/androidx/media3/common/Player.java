// Stand-in for androidx.media3.common.Player: the calls, listener events and constants (media3 1.4.1
// values) this project uses.
package androidx.media3.common;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Set;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;

    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;

    int TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED = 0;

    int MEDIA_ITEM_TRANSITION_REASON_REPEAT = 0;
    int MEDIA_ITEM_TRANSITION_REASON_AUTO = 1;
    int MEDIA_ITEM_TRANSITION_REASON_SEEK = 2;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

    int DISCONTINUITY_REASON_AUTO_TRANSITION = 0;
    int DISCONTINUITY_REASON_SEEK = 1;
    int DISCONTINUITY_REASON_REMOVE = 4;

    int EVENT_TIMELINE_CHANGED = 0;
    int EVENT_MEDIA_ITEM_TRANSITION = 1;
    int EVENT_PLAYBACK_STATE_CHANGED = 4;
    int EVENT_PLAY_WHEN_READY_CHANGED = 5;
    int EVENT_IS_PLAYING_CHANGED = 7;
    int EVENT_REPEAT_MODE_CHANGED = 8;
    int EVENT_SHUFFLE_MODE_ENABLED_CHANGED = 9;
    int EVENT_PLAYER_ERROR = 10;
    int EVENT_POSITION_DISCONTINUITY = 11;
    int EVENT_PLAYBACK_PARAMETERS_CHANGED = 12;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({REPEAT_MODE_OFF, REPEAT_MODE_ONE, REPEAT_MODE_ALL})
    @interface RepeatMode {}

    /** Which player commands a controller may use; the stand-in grants all or none. */
    final class Commands {
        /**
         * Media3's Commands exposes no such field and is asked about single commands through
         * contains, which this stub lacks.
         */
        public final boolean all;

        private Commands(boolean all) { this.all = all; }

        public static final class Builder {
            private boolean all;

            public Builder addAllCommands() { all = true; return this; }

            public Commands build() { return new Commands(all); }
        }
    }

    /** The set of events that changed in one step. */
    final class Events {
        private final Set<Integer> events;

        /**
         * Media3's Events is built from a FlagSet and not from a plain set, while here Set.copyOf
         * takes a copy, so later changes to the caller's set don't show, and it throws on a null
         * set or element.
         */
        public Events(Set<Integer> events) { this.events = Set.copyOf(events); }

        public boolean contains(int event) { return events.contains(event); }
    }

    /** Where playback stood on either side of a discontinuity. */
    final class PositionInfo {
        /**
         * Media3's PositionInfo also carries period, content position and ad fields, while this
         * one keeps only the item index, the item and the position.
         */
        public final int mediaItemIndex;
        public final MediaItem mediaItem;
        public final long positionMs;

        public PositionInfo(int mediaItemIndex, MediaItem mediaItem, long positionMs) {
            this.mediaItemIndex = mediaItemIndex;
            this.mediaItem = mediaItem;
            this.positionMs = positionMs;
        }
    }

    interface Listener {
        default void onEvents(Player player, Events events) {}
        default void onTimelineChanged(Timeline timeline, int reason) {}
        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}
        default void onPlaybackStateChanged(int playbackState) {}
        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onRepeatModeChanged(int repeatMode) {}
        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}
        default void onPlayerError(PlaybackException error) {}
        default void onPlayerErrorChanged(PlaybackException error) {}
        default void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {}
        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);

    void setMediaItem(MediaItem mediaItem);
    void setMediaItems(List<MediaItem> mediaItems);
    void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs);
    void addMediaItem(MediaItem mediaItem);
    void addMediaItems(List<MediaItem> mediaItems);
    void replaceMediaItem(int index, MediaItem mediaItem);
    void moveMediaItem(int currentIndex, int newIndex);
    void removeMediaItem(int index);
    void clearMediaItems();

    int getMediaItemCount();
    MediaItem getMediaItemAt(int index);
    MediaItem getCurrentMediaItem();
    int getCurrentMediaItemIndex();
    Timeline getCurrentTimeline();

    void prepare();
    void play();
    void pause();
    void stop();
    void release();
    void setPlayWhenReady(boolean playWhenReady);
    boolean getPlayWhenReady();
    boolean isPlaying();
    int getPlaybackState();
    PlaybackException getPlayerError();

    void seekTo(long positionMs);
    void seekTo(int mediaItemIndex, long positionMs);
    boolean hasNextMediaItem();
    boolean hasPreviousMediaItem();
    void seekToNextMediaItem();
    void seekToPreviousMediaItem();
    long getCurrentPosition();
    long getDuration();
    int getBufferedPercentage();

    PlaybackParameters getPlaybackParameters();
    void setPlaybackSpeed(float speed);
    int getRepeatMode();
    void setRepeatMode(int repeatMode);
    boolean getShuffleModeEnabled();
    void setShuffleModeEnabled(boolean shuffleModeEnabled);
}
