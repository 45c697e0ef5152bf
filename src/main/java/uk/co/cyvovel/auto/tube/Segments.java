/*
 * Works on timed markings in milliseconds. merge drops null and empty markings, sorts the rest by
 * start and joins those that overlap or touch. skipTarget and categoryAt scan a list in order and
 * use the first marking that covers a playback position.
 */
package uk.co.cyvovel.auto.tube;

import java.util.ArrayList;
import java.util.List;

public final class Segments {
    static final long TAIL_MS = 300;

    private Segments() {}

    /** A timed marking; overlapping markings merge and keep the earlier one's category. */
    public static final class Segment {
        public final long startMs;
        public final long endMs;
        public final String category;

        public Segment(long startMs, long endMs, String category) {
            // A negative start is clamped to 0, and an end before the start becomes equal to it,
            // which gives a zero-length marking that merge drops.
            this.startMs = Math.max(0, startMs);
            this.endMs = Math.max(this.startMs, endMs);
            this.category = category == null ? "" : category;
        }
    }

    public static List<Segment> merge(List<Segment> segments) {
        List<Segment> sorted = new ArrayList<>();
        if (segments != null) for (Segment segment : segments)
            if (segment != null && segment.endMs > segment.startMs) sorted.add(segment);
        sorted.sort((left, right) -> Long.compare(left.startMs, right.startMs));
        List<Segment> result = new ArrayList<>();
        for (Segment segment : sorted) {
            Segment last = result.isEmpty() ? null : result.get(result.size() - 1);
            // Touching counts as overlap: a start equal to the previous end joins it, so 0–1000
            // and 1000–2000 become 0–2000 with the first marking's category.
            if (last == null || segment.startMs > last.endMs) result.add(segment);
            else result.set(result.size() - 1,
                    new Segment(last.startMs, Math.max(last.endMs, segment.endMs), last.category));
        }
        return result;
    }

    /** The end of the marking under {@code position}, or -1 when there is none or only its last TAIL_MS remain. */
    public static long skipTarget(List<Segment> segments, long position) {
        if (segments == null) return -1;
        for (Segment segment : segments)
            if (position >= segment.startMs && position < segment.endMs - TAIL_MS)
                return segment.endMs;
        return -1;
    }

    public static String categoryAt(List<Segment> segments, long position) {
        if (segments == null) return "";
        for (Segment segment : segments)
            if (position >= segment.startMs && position < segment.endMs) return segment.category;
        return "";
    }
}
