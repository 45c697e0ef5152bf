// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor;

import java.io.IOException;

import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/** Reads one page of a service; the data is there once fetchPage() returned. */
public abstract class Extractor {
    private final String url;
    private final String id;
    private boolean fetched;

    protected Extractor(String url, String id) {
        this.url = url;
        this.id = id;
    }

    public String getUrl() { return url; }

    public String getId() { return id; }

    public void fetchPage() throws IOException, ExtractionException {
        if (fetched) return;
        onFetchPage();
        fetched = true;
    }

    protected abstract void onFetchPage() throws IOException, ExtractionException;

    protected void assertPageFetched() {
        if (!fetched) throw new IllegalStateException("Page is not fetched. Call fetchPage() first");
    }
}
