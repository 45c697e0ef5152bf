// Stand-in for androidx.media3.common.Timeline: a playlist snapshot where window i has the one period i,
// walked in playlist order or in the player's shuffle order.
package androidx.media3.common;

import java.util.List;

public final class Timeline {
    public static final Timeline EMPTY = new Timeline(List.of(), new int[0]);

    private final List<Object> uids;
    private final int[] shuffled;

    /** {@code uids} names each entry's period; {@code shuffled} is the shuffle order of the indices. */
    public Timeline(List<Object> uids, int[] shuffled) {
        this.uids = List.copyOf(uids);
        this.shuffled = shuffled.clone();
    }

    public boolean isEmpty() { return uids.isEmpty(); }

    public int getWindowCount() { return uids.size(); }

    public int getIndexOfPeriod(Object uid) {
        int index = uids.indexOf(uid);
        return index < 0 ? C.INDEX_UNSET : index;
    }

    public Period getPeriod(int periodIndex, Period period) {
        // Sets uid on every call; media3's two-argument getPeriod means setIds is false, which
        // leaves the period's uid null in the real class.
        period.uid = uids.get(periodIndex);
        period.windowIndex = periodIndex;
        return period;
    }

    public int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        return step(windowIndex, 1, repeatMode, shuffleModeEnabled);
    }

    public int getPreviousWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        return step(windowIndex, -1, repeatMode, shuffleModeEnabled);
    }

    private int step(int windowIndex, int direction, int repeatMode, boolean shuffle) {
        if (repeatMode == Player.REPEAT_MODE_ONE) return windowIndex;
        int count = uids.size();
        int position = shuffle ? positionInShuffle(windowIndex) : windowIndex;
        position += direction;
        if (position < 0 || position >= count) {
            if (repeatMode != Player.REPEAT_MODE_ALL || count == 0) return C.INDEX_UNSET;
            position = direction > 0 ? 0 : count - 1;
        }
        return shuffle ? shuffled[position] : position;
    }

    private int positionInShuffle(int windowIndex) {
        for (int i = 0; i < shuffled.length; i++) {
            if (shuffled[i] == windowIndex) return i;
        }
        return windowIndex;
    }

    public static final class Period {
        public Object uid;
        public int windowIndex;
    }
}
