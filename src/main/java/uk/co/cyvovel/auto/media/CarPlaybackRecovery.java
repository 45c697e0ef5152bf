/*
 * Recovers from source errors in an ExoPlayer queue by retrying the failed item after a delay,
 * refreshing a radio stream URL, skipping to the next item not marked unavailable, or pausing with
 * a message. onPlayerError schedules at most one pending runnable on the handler. Play/pause
 * changes, playlist changes, item transitions and user seeks call cancel, which bumps a generation
 * counter so a stale runnable gives up. Retry counts, the unavailable set and the consecutive skip
 * count form a budget reset by pressing play, playlist changes, user seeks, or steady progress.
 * close stops scheduled work and detaches the listener.
 */
package uk.co.cyvovel.auto.media;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import uk.co.cyvovel.auto.radio.RadioDirectory;
import uk.co.cyvovel.auto.radio.Station;
import uk.co.cyvovel.auto.tube.PlaybackMessages;
import uk.co.cyvovel.auto.tube.TubePlayback;

final class CarPlaybackRecovery implements Player.Listener {
    private final Context context;
    private final ExoPlayer player;
    private final Handler handler;
    private final Consumer<String> report;
    /**
     * Retries already scheduled per media id; an entry is removed once its item is given up on.
     */
    private final Map<String, Integer> retries = new HashMap<>();
    /**
     * Media ids skipped since the last budget reset; nextAvailable passes over them.
     */
    private final Set<String> unavailable = new HashSet<>();
    private Runnable pending;
    private Runnable healthy;
    /**
     * True only around the recovery's own seekTo, so onPositionDiscontinuity does not take it for
     * a user seek and reset the budget, which would defeat the skip limit.
     */
    private boolean moving;
    private boolean closed;
    /**
     * Captured by each pending runnable; any cancel in between makes that runnable give up.
     */
    private int generation;
    private int consecutiveSkips;

    CarPlaybackRecovery(Context context, ExoPlayer player, Handler handler,
                        Consumer<String> report) {
        // Only the application context is kept; it is also used from the radio refresh thread.
        this.context = context.getApplicationContext();
        this.player = player;
        this.handler = handler;
        this.report = report;
    }

    @Override public void onPlayerError(PlaybackException error) {
        // Cancelling first drops any earlier pending recovery, even when this error is ignored
        // below.
        cancel();
        if (!(error instanceof ExoPlaybackException)) return;
        ExoPlaybackException playerError = (ExoPlaybackException) error;
        // Only source errors are recovered; other error types leave the player in its error state.
        if (playerError.type != ExoPlaybackException.TYPE_SOURCE) return;
        Timeline timeline = player.getCurrentTimeline();
        int index = player.getCurrentMediaItemIndex();
        // The error can belong to an item other than the current one, such as a preloaded next
        // item, so its period is mapped to a queue index; if the period is not found the current
        // index is used.
        if (playerError.mediaPeriodId != null) {
            int period = timeline.getIndexOfPeriod(playerError.mediaPeriodId.periodUid);
            if (period != C.INDEX_UNSET) {
                index = timeline.getPeriod(period, new Timeline.Period()).windowIndex;
            }
        }
        if (index < 0 || index >= player.getMediaItemCount()) return;
        final int failedIndex = index;
        final int currentIndex = player.getCurrentMediaItemIndex();
        final String failedId = player.getMediaItemAt(failedIndex).mediaId;
        final MediaItem currentItem = player.getCurrentMediaItem();
        TubePlayback.invalidate(failedId);
        Log.w("PharoahAuto", "Source failed: "
                + error.getErrorCodeName() + ", queue index " + failedIndex);
        // While paused nothing is scheduled; pressing play later goes through
        // onPlayWhenReadyChanged, which resets the budget.
        if (!player.getPlayWhenReady()) return;
        final int run = generation;
        // Read at error time so both the delay and the decision use the same count.
        final int attempt = retries.getOrDefault(failedId, 0);
        pending = () -> {
            pending = null;
            // Give up if anything changed since the error was reported.
            if (closed || run != generation || !player.getPlayWhenReady()
                    || player.getPlayerError() != error
                    || player.getCurrentMediaItem() != currentItem
                    || player.getCurrentMediaItemIndex() != currentIndex) return;
            boolean block = PlaybackMessages.isYouTubeBlock(error);
            RecoveryPolicy.Action action = RecoveryPolicy.decide(
                    attempt, block, consecutiveSkips);
            // The count is stored before preparing, so the item's third failure sees attempt 2.
            if (action == RecoveryPolicy.Action.RETRY) {
                retries.put(failedId, attempt + 1);
                // Only the first radio retry fetches a fresh URL; later retries re-prepare the
                // same URI.
                if (failedId.startsWith("radio") && attempt == 0) {
                    // First radio retry: look up a fresh stream URL off the main thread.
                    new Thread(() -> {
                        Station station = RadioDirectory.find(context, failedId);
                        if (station != null && station.uuid != null
                                && !station.uuid.isEmpty()) {
                            try {
                                String fresh = RadioDirectory.refreshUrl(station);
                                if (fresh != null && !fresh.isEmpty()) {
                                    handler.post(() -> {
                                        // The URL is applied only if the player still sits on the
                                        // index it was on when the error came and the listener is
                                        // not closed.
                                        if (!closed && player.getCurrentMediaItemIndex()
                                                == currentIndex) {
                                            MediaItem item = player.getMediaItemAt(
                                                    failedIndex);
                                            player.replaceMediaItem(failedIndex,
                                                    item.buildUpon()
                                                            .setUri(fresh).build());
                                            player.prepare();
                                        }
                                    });
                                    // Returning here skips the plain re-prepare fallback below.
                                    return;
                                }
                            } catch (Exception ignored) {}
                        }
                        // Fallback when the station is missing, has no uuid, returns no URL or
                        // throws.
                        handler.post(() -> {
                            if (!closed) player.prepare();
                        });
                    }, "radio-refresh").start();
                } else {
                    player.prepare();
                }
                return;
            }
            // The item has used up its retries, so it is marked to be skipped.
            retries.remove(failedId);
            unavailable.add(failedId);
            if (action == RecoveryPolicy.Action.PAUSE) {
                player.pause();
                report.accept("YouTube is blocking this connection right now. "
                        + "Pharoah Tube tried its other routes. Switch between "
                        + "Wi‑Fi and mobile data, then tap to retry.");
                // Clearing lets the next recovery run consider the whole queue again.
                unavailable.clear();
                consecutiveSkips = 0;
                return;
            }
            int next = nextAvailable(failedIndex);
            if (next == C.INDEX_UNSET) {
                player.pause();
                report.accept(block
                        ? "YouTube is blocking this connection right now. "
                          + "Pharoah Tube tried its other routes. Switch between "
                          + "Wi‑Fi and mobile data, then tap to retry."
                        : "The remaining songs could not be opened. Check the "
                          + "connection or choose downloaded music.");
                unavailable.clear();
                consecutiveSkips = 0;
                return;
            }
            // Carried into later decide calls; it is only cleared by a pause outcome or a budget
            // reset.
            consecutiveSkips++;
            report.accept(block ? "YouTube is blocking this connection. Trying "
                            + "the next song."
                    : "That song is unavailable. Trying the next song.");
            moving = true;
            // The finally block clears moving even if the seek or prepare throws.
            try {
                player.seekTo(next, 0);
                player.prepare();
            } finally {
                moving = false;
            }
        };
        // The delay grows with the attempt count as RecoveryPolicy.delayMs decides.
        handler.postDelayed(pending, RecoveryPolicy.delayMs(attempt));
    }

    /**
     * Walks at most window-count steps in the player's shuffle order; repeat-one counts as off, so
     * the failed item is never chosen again. With three items and start 2, repeat off gives
     * INDEX_UNSET at once. Repeat all tries 0, then 1, then 2; 2 is unavailable, so the result is
     * INDEX_UNSET.
     */
    private int nextAvailable(int start) {
        Timeline timeline = player.getCurrentTimeline();
        @Player.RepeatMode int repeat = player.getRepeatMode();
        int repeatMode = repeat == Player.REPEAT_MODE_ALL
                ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF;
        int index = start;
        for (int i = 0; i < timeline.getWindowCount(); i++) {
            index = timeline.getNextWindowIndex(index, repeatMode,
                    player.getShuffleModeEnabled());
            if (index == C.INDEX_UNSET) return index;
            if (!unavailable.contains(player.getMediaItemAt(index).mediaId)) {
                return index;
            }
        }
        return C.INDEX_UNSET;
    }

    /**
     * Any play or pause change drops pending recovery; pressing play also resets the budget.
     */
    @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        cancel();
        if (playWhenReady) resetBudget();
    }

    @Override public void onTimelineChanged(Timeline timeline, int reason) {
        // Other timeline change reasons leave a pending recovery in place.
        if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) {
            cancel();
            resetBudget();
        }
    }

    @Override public void onMediaItemTransition(MediaItem item, int reason) {
        cancel();
        // isPlaying may not change across a transition, so the health timer is restarted here for
        // the new item.
        onIsPlayingChanged(player.isPlaying());
    }

    @Override public void onPositionDiscontinuity(
            Player.PositionInfo oldPosition, Player.PositionInfo newPosition,
            int reason) {
        // User seeks reset the budget; recovery's own seek is excluded by moving.
        if (!moving && reason == Player.DISCONTINUITY_REASON_SEEK) {
            cancel();
            resetBudget();
        }
    }

    @Override public void onIsPlayingChanged(boolean isPlaying) {
        // Only one health check is pending at a time; each playing change restarts it.
        if (healthy != null) {
            handler.removeCallbacks(healthy);
            healthy = null;
        }
        if (!isPlaying) return;
        MediaItem item = player.getCurrentMediaItem();
        long start = player.getCurrentPosition();
        // The budget resets after five seconds if the same item is still playing and gained at
        // least two seconds. Starting at 1000 ms, the position must then be 3000 ms or more.
        healthy = () -> {
            healthy = null;
            if (!closed && player.isPlaying()
                    && player.getCurrentMediaItem() == item
                    && player.getCurrentPosition() - start >= 2000) {
                resetBudget();
            }
        };
        handler.postDelayed(healthy, 5000);
    }

    private void resetBudget() {
        retries.clear();
        unavailable.clear();
        consecutiveSkips = 0;
    }

    private void cancel() {
        // Bumping generation also defeats a runnable already taken off the queue and about to run.
        generation++;
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }

    void close() {
        // Posted radio refresh callbacks check closed, so none touch the player after this.
        closed = true;
        cancel();
        if (healthy != null) handler.removeCallbacks(healthy);
        player.removeListener(this);
    }
}
