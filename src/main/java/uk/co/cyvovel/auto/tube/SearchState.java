/*
 * Tracks one paged search. reset starts a new generation; request returns the generation for a
 * single page load in flight; accept or fail must receive that same generation. Answers from an
 * older generation, or when no request is pending, are ignored.
 */
package uk.co.cyvovel.auto.tube;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

final class SearchState {
    private int generation;
    boolean pending;
    boolean hasMore = true;
    final List<TubeTrack> items = new ArrayList<>();

    int reset() {
        generation++;
        pending = false;
        hasMore = true;
        items.clear();
        return generation;
    }

    int request() {
        // -1 means do not load: a request is already in flight, or the last page said there were
        // no more results.
        if (pending || !hasMore) return -1;
        pending = true;
        return generation;
    }

    boolean accept(int requestGeneration, SearchPage page) {
        if (requestGeneration != generation || !pending) return false;
        // Merges by track id, keeping the first copy and the existing order, so a track that shows
        // up again on a later page stays at its earlier place; Duplicates.collapse then runs over
        // the result.
        LinkedHashMap<String, TubeTrack> merged = new LinkedHashMap<>();
        for (TubeTrack track : items) merged.putIfAbsent(track.id, track);
        for (TubeTrack track : page.items) merged.putIfAbsent(track.id, track);
        items.clear();
        items.addAll(Duplicates.collapse(new ArrayList<>(merged.values())));
        pending = false;
        hasMore = page.hasMore;
        return true;
    }

    boolean fail(int requestGeneration) {
        if (requestGeneration != generation || !pending) return false;
        pending = false;
        return true;
    }
}
