package uk.co.cyvovel.auto.tube;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Pure helpers for YouTube Shorts-style immersive track feeds:
 * vertical swipe navigation, stable key dedupe, paged append, and prefetch state.
 */
public final class ShortsFeedModel<T> {
    public static final int PAGE_PREFETCH_THRESHOLD = 2;

    public enum SwipeDirection { NEXT, PREVIOUS, NONE }

    private final List<T> items = new ArrayList<>();
    private final Set<String> seenKeys = new HashSet<>();
    private final Set<String> prefetchStartedKeys = new HashSet<>();
    private final Function<T, String> keyExtractor;
    private final int initialIndex;
    private int currentIndex;
    private int currentPage;
    private boolean hasMorePages;
    private boolean pageLoading;

    /**
     * @param keyExtractor stable key for dedupe; blank keys are never deduped.
     * @param startIndex   clamped index after deduping the initial list.
     */
    public ShortsFeedModel(List<T> initialItems, int startIndex, int startPage,
                           boolean hasMorePages, Function<T, String> keyExtractor) {
        if (keyExtractor == null) throw new IllegalArgumentException("keyExtractor required");
        this.keyExtractor = keyExtractor;
        if (initialItems != null) {
            for (T item : initialItems) {
                if (item == null) continue;
                String key = safeKey(item);
                // Blank keys are always kept; for repeated non-blank keys only the first
                // occurrence survives.
                if (key.isEmpty() || seenKeys.add(key)) items.add(item);
            }
        }
        if (items.isEmpty()) {
            // -1 marks an empty feed; current() and next() then return null.
            currentIndex = -1;
            initialIndex = -1;
        } else {
            // Clamped against the deduped list: five items with two duplicates and startIndex 4
            // gives 2; a negative startIndex gives 0.
            int clamped = Math.max(0, Math.min(startIndex, items.size() - 1));
            // Fixed at construction; later appendPage() calls never change it.
            initialIndex = clamped;
            currentIndex = clamped;
        }
        // Pages are 1-based; zero or negative becomes 1.
        currentPage = Math.max(1, startPage);
        // An empty start disables paging, so beginPageLoad refuses until appendPage is called
        // directly.
        this.hasMorePages = hasMorePages && !items.isEmpty();
    }

    public ShortsFeedModel(List<T> initialItems, int startIndex, boolean hasMorePages,
                           Function<T, String> keyExtractor) {
        this(initialItems, startIndex, 1, hasMorePages, keyExtractor);
    }

    private String safeKey(T item) {
        String key = keyExtractor.apply(item);
        // Trimming makes " a" and "a" the same key for dedupe and prefetch.
        return key == null ? "" : key.trim();
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int currentIndex() {
        return currentIndex;
    }

    /** Index selected by the constructor's {@code startIndex}, clamped to the initial queue. */
    public int initialIndex() {
        return initialIndex;
    }

    public int currentPage() {
        return currentPage;
    }

    public int nextPageToLoad() {
        return currentPage + 1;
    }

    public boolean hasMorePages() {
        return hasMorePages;
    }

    public boolean isPageLoading() {
        return pageLoading;
    }

    public List<T> items() {
        return Collections.unmodifiableList(items);
    }

    public T get(int index) {
        if (index < 0 || index >= items.size()) return null;
        return items.get(index);
    }

    public T current() {
        return get(currentIndex);
    }

    public int nextIndex() {
        if (currentIndex < 0 || currentIndex + 1 >= items.size()) return -1;
        return currentIndex + 1;
    }

    public T next() {
        return get(nextIndex());
    }

    public boolean canSwipeUp() {
        return nextIndex() >= 0;
    }

    public boolean canSwipeDown() {
        return currentIndex > 0;
    }

    public boolean swipeUp() {
        if (!canSwipeUp()) return false;
        currentIndex++;
        return true;
    }

    public boolean swipeDown() {
        if (!canSwipeDown()) return false;
        currentIndex--;
        return true;
    }

    /** Key of the next item in the queue to prefetch; null if none or already started. */
    public String nextKeyToPrefetch() {
        T next = next();
        if (next == null) return null;
        String key = safeKey(next);
        // Blank keys cannot be tracked, so they are never offered for prefetch.
        if (key.isEmpty() || prefetchStartedKeys.contains(key)) return null;
        return key;
    }

    public void markPrefetchStarted(String key) {
        // Trimmed to match safeKey, otherwise a padded key would never block a repeat.
        if (key != null && !key.trim().isEmpty()) prefetchStartedKeys.add(key.trim());
    }

    public void clearPrefetchFailed(String key) {
        // Removing the key lets nextKeyToPrefetch offer it again.
        if (key != null) prefetchStartedKeys.remove(key.trim());
    }

    /** True when the cursor is within {@link #PAGE_PREFETCH_THRESHOLD} items of the end. */
    public boolean shouldLoadNextPage() {
        if (!hasMorePages || pageLoading || items.isEmpty()) return false;
        // Example: size 10 with cursor 7 leaves 2 remaining, which triggers a load.
        int remaining = items.size() - 1 - currentIndex;
        return remaining <= PAGE_PREFETCH_THRESHOLD;
    }

    public boolean beginPageLoad() {
        // Each successful begin must end in appendPage or failPageLoad; otherwise pageLoading
        // stays true and blocks all later loads.
        if (!hasMorePages || pageLoading) return false;
        pageLoading = true;
        return true;
    }

    /**
     * Appends a page of results, deduping by stable key. Does not move the cursor or
     * advance {@link #currentPage} when nothing new was added.
     *
     * @param newPage the feed page that returned {@code pageItems}. Any value {@code <=}
     *               the current high-water mark leaves {@link #currentPage} unchanged.
     * @return number of items actually added.
     */
    public int appendPage(List<T> pageItems, boolean morePages, int newPage) {
        // Cleared first, even when pageItems is null.
        pageLoading = false;
        int added = 0;
        if (pageItems != null) {
            for (T item : pageItems) {
                if (item == null) continue;
                String key = safeKey(item);
                if (!key.isEmpty() && !seenKeys.add(key)) continue;
                items.add(item);
                added++;
            }
        }
        // A feed that started empty gets its cursor once items arrive.
        if (currentIndex < 0 && !items.isEmpty()) currentIndex = 0;
        if (added > 0 && newPage > currentPage) currentPage = newPage;
        // A page with no new items ends paging even if morePages is true, so a source repeating
        // the same page cannot loop forever.
        hasMorePages = morePages && added > 0;
        return added;
    }

    /** Convenience overload that advances {@link #currentPage} by exactly 1 on novel items. */
    public int appendPage(List<T> pageItems, boolean morePages) {
        return appendPage(pageItems, morePages, currentPage + 1);
    }

    public void failPageLoad() {
        pageLoading = false;
    }

    /**
     * Maps a vertical scroll to next/previous using TikTok/Shorts semantics:
     * finger up (dy positive) advances to the next clip.
     */
    public static SwipeDirection classifyVerticalSwipe(
            float downY, float upY, float downX, float upX,
            float velocityY, int touchSlop, int minFlingVelocity) {
        // Screen Y grows downward, so a finger moving up gives positive dy.
        float dy = downY - upY;
        float dx = upX - downX;
        // Vertical travel must be at least 1.2 times horizontal: dy 100 with dx 90 needs 108, so
        // the result is NONE.
        if (Math.abs(dy) < Math.abs(dx) * 1.2f) return SwipeDirection.NONE;
        boolean minDistance = Math.abs(dy) >= Math.max(1, touchSlop);
        // A fast fling needs only half the slop distance; the Math.max(1, ...) floors stop zero or
        // negative thresholds from accepting any movement.
        boolean minVelocity = Math.abs(velocityY) >= Math.max(1, minFlingVelocity)
                && Math.abs(dy) >= Math.max(1, touchSlop / 2);
        if (!minDistance && !minVelocity) return SwipeDirection.NONE;
        return dy > 0 ? SwipeDirection.NEXT : SwipeDirection.PREVIOUS;
    }

    /** Playback-start policy for async prefetch/resolve handoffs (stale guard). */
    public static boolean shouldStartPlaybackWhenResolved(
            boolean resolved, boolean switchPending, boolean stopped,
            int currentIndex, int expectedIndex) {
        // expectedIndex is the index captured when resolving began; a swipe since then makes it
        // stale and playback must not start.
        return resolved && !switchPending && !stopped && currentIndex == expectedIndex;
    }
}
