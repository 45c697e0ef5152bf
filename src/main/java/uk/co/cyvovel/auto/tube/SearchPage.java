/*
 * One page of search results, copied into new lists; null folders become empty, and the shorter
 * constructors give an empty warning and no folders.
 */
package uk.co.cyvovel.auto.tube;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One page of search results. */
public final class SearchPage {
    public final List<TubeTrack> items;
    public final List<TubeFolder> folders;
    public final boolean hasMore;
    public final String warning;

    public SearchPage(List<TubeTrack> items, boolean hasMore) {
        this(items, hasMore, "");
    }

    public SearchPage(List<TubeTrack> items, boolean hasMore, String warning) {
        this(items, hasMore, warning, Collections.emptyList());
    }

    public SearchPage(List<TubeTrack> items, boolean hasMore, String warning, List<TubeFolder> folders) {
        // items must not be null; copying means later edits to the caller's lists do not change
        // the page.
        this.items = new ArrayList<>(items);
        this.folders = new ArrayList<>(folders == null ? Collections.<TubeFolder>emptyList() : folders);
        this.hasMore = hasMore;
        this.warning = warning;
    }
}
