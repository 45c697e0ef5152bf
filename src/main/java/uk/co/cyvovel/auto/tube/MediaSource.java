package uk.co.cyvovel.auto.tube;

import java.util.Collections;
import java.util.List;

public interface MediaSource {
    String label();
    boolean owns(String url);
    List<TubeTrack> search(String query, int page) throws Exception;

    /** Whether this source can produce a stream for the url right now. */
    boolean playable(String url);

    /**
     * Reports more pages whenever this page had items, so paging stops at the first empty page.
     */
    default SearchPage searchPage(String query, int page) throws Exception {
        List<TubeTrack> items = search(query, page);
        return new SearchPage(items, !items.isEmpty());
    }

    default List<TubeTrack> related(TubeTrack track, int limit) throws Exception {
        return Collections.emptyList();
    }

    /** Returns a stream the player can consume. */
    String resolve(TubeTrack track) throws Exception;

    default MediaSource forSearch() { return this; }
    /**
     * By default the query is ignored and the no-argument form decides.
     */
    default MediaSource forSearch(String query) { return forSearch(); }
}
