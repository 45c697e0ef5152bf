// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor;

/** A continuation: the list's URL and the position the next page starts at. */
public final class Page {
    private final String url;
    private final String id;

    public Page(String url, String id) {
        this.url = url;
        this.id = id;
    }

    public String getUrl() { return url; }

    public String getId() { return id; }

    /** A page can be requested when it names a URL or an id. */
    public static boolean isValid(Page page) {
        return page != null && (page.url != null && !page.url.isEmpty()
                || page.id != null && !page.id.isEmpty());
    }
}
