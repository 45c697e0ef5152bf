// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/** A list cut into pages; each page but the last carries the Page that continues it. */
public abstract class ListExtractor<T extends InfoItem> extends Extractor {
    private List<T> all;

    protected ListExtractor(String url, String id) {
        super(url, id);
    }

    /** Every item of the list, computed from the request. */
    protected abstract List<T> items() throws IOException, ExtractionException;

    /**
     * Each page here holds a fixed four items, unlike the library's YouTube lists, whose page
     * sizes come from the site's responses.
     */
    protected int pageSize() { return 4; }

    @Override
    protected void onFetchPage() throws IOException, ExtractionException {
        all = items();
    }

    public InfoItemsPage<T> getInitialPage() throws IOException, ExtractionException {
        assertPageFetched();
        return slice(0);
    }

    public InfoItemsPage<T> getPage(Page page) throws IOException, ExtractionException {
        if (!Page.isValid(page) || !getUrl().equals(page.getUrl()))
            throw new ExtractionException("Page does not continue " + getUrl());
        int from;
        try {
            // The page id is read as a plain item position, while the library's YouTube pages
            // carry the site's continuation data instead.
            from = Integer.parseInt(page.getId());
        } catch (NumberFormatException e) {
            throw new ExtractionException("Bad page position: " + page.getId(), e);
        }
        if (all == null) all = items();
        return slice(from);
    }

    private InfoItemsPage<T> slice(int from) {
        int start = Math.max(0, Math.min(from, all.size()));
        int end = Math.min(all.size(), start + pageSize());
        Page next = end < all.size() ? new Page(getUrl(), String.valueOf(end)) : null;
        return new InfoItemsPage<>(new ArrayList<>(all.subList(start, end)), next,
                Collections.<Throwable>emptyList());
    }

    public static class InfoItemsPage<T extends InfoItem> {
        private final List<T> items;
        private final Page nextPage;
        private final List<Throwable> errors;

        public InfoItemsPage(List<T> items, Page nextPage, List<Throwable> errors) {
            this.items = items;
            this.nextPage = nextPage;
            this.errors = errors;
        }

        public List<T> getItems() { return items; }

        public Page getNextPage() { return nextPage; }

        public List<Throwable> getErrors() { return errors; }
    }
}
