// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor;

import java.util.List;

/** What a list extractor's first page held: its items and the page after. */
public abstract class ListInfo<T extends InfoItem> {
    private final List<T> relatedItems;
    private final Page nextPage;

    protected ListInfo(ListExtractor.InfoItemsPage<T> first) {
        this.relatedItems = first.getItems();
        this.nextPage = first.getNextPage();
    }

    public List<T> getRelatedItems() { return relatedItems; }

    public Page getNextPage() { return nextPage; }
}
