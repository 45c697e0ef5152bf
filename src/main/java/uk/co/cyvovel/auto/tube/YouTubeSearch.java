/*
 * Serves numbered result pages for one search query at a time, caching each loaded page so a
 * repeat request returns the same object, and fetching only the page directly after the last
 * cached one. A new trimmed query resets the cursor, continuation token, cache and seen-set, and
 * must start at page 1. The Factory opens a Cursor on the first fetch after a reset. Each
 * Cursor.load takes the previous Result's next token (null for the first page) and returns tracks,
 * folders and a new token. Tracks are deduplicated by their page field and folders by "folder:"
 * plus url across every page of the query.
 */
package uk.co.cyvovel.auto.tube;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.schabi.newpipe.extractor.Page;

/**
 * Loads YouTube search continuations one at a time and never repeats an item
 * while ensuring that the next cursor is not read until later demand requires it.
 */
final class YouTubeSearch {
    private final Factory factory;
    private final List<SearchPage> pages = new ArrayList<>();
    /**
     * The "folder:" prefix on folder keys keeps a folder from colliding with a track whose page
     * string equals the folder url.
     */
    private final Set<String> seen = new HashSet<>();
    private String query;
    private Cursor cursor;
    /**
     * Continuation token from the last successful load; null until the first page of a query is
     * loaded.
     */
    private Page next;

    YouTubeSearch(Factory factory) {
        this.factory = factory;
    }

    /**
     * A blank or null query returns an empty page with no more to load and leaves the cached query
     * untouched.
     */
    synchronized SearchPage page(String text, int index) throws Exception {
        String key = text == null ? "" : text.trim();
        if (key.isEmpty()) return new SearchPage(Collections.<TubeTrack>emptyList(),
                false);
        if (index < 1) throw new IOException("Invalid search page");
        // query starts null, so the first call with any non-blank text takes this reset path.
        if (!key.equals(query)) {
            if (index != 1) {
                throw new IOException(
                        "Start this YouTube search from its first page");
            }
            query = key;
            cursor = null;
            next = null;
            pages.clear();
            seen.clear();
        }
        // With two pages cached, index 2 returns the cached second page, index 3 loads, and index
        // 4 throws.
        if (index <= pages.size()) return pages.get(index - 1);
        if (index != pages.size() + 1) {
            throw new IOException("YouTube continuation page was skipped");
        }
        // Once a page exists and the last token is invalid, the results are exhausted; this empty
        // page is not cached, so the page count stays the same.
        if (!pages.isEmpty() && !Page.isValid(next)) {
            return new SearchPage(Collections.<TubeTrack>emptyList(), false);
        }
        if (cursor == null) cursor = factory.open(key);
        Result result = cursor.load(next);
        List<TubeTrack> output = new ArrayList<>();
        for (TubeTrack item : result.items) {
            if (seen.add(item.page)) output.add(item);
        }
        List<TubeFolder> folders = new ArrayList<>();
        for (TubeFolder folder : result.folders) {
            if (seen.add("folder:" + folder.url)) folders.add(folder);
        }
        next = result.next;
        SearchPage page = new SearchPage(output, Page.isValid(next),
                "", folders);
        // Only a load that returned is cached; if load throws, the cache and token are unchanged
        // and the same index can be retried.
        pages.add(page);
        return page;
    }

    interface Cursor {
        Result load(Page next) throws Exception;
    }

    interface Factory {
        Cursor open(String query) throws Exception;
    }

    static final class Result {
        final List<TubeTrack> items;
        final List<TubeFolder> folders;
        final Page next;

        Result(List<TubeTrack> items, Page next) {
            this(items, Collections.<TubeFolder>emptyList(), next);
        }

        Result(List<TubeTrack> items, List<TubeFolder> folders, Page next) {
            this.items = items;
            // A null folder list becomes empty, so the folder loop in page never meets null.
            this.folders = folders == null
                    ? Collections.<TubeFolder>emptyList() : folders;
            this.next = next;
        }
    }
}
