// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

/** A list's URL and id with the content filters it was made for (a channel tab's "videos", "shorts"). */
public final class ListLinkHandler {
    private final String url;
    private final String id;
    private final List<String> contentFilters;

    public ListLinkHandler(String url, String id, List<String> contentFilters) {
        this.url = url;
        this.id = id;
        this.contentFilters = contentFilters;
    }

    public String getUrl() { return url; }

    public String getId() { return id; }

    public List<String> getContentFilters() { return contentFilters; }
}
