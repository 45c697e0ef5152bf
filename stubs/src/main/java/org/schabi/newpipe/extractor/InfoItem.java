// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor;

import java.util.List;

/** One entry of a list: a stream, channel, playlist or comment. */
public abstract class InfoItem {
    private final String url;
    private final String name;
    private final List<Image> thumbnails;

    protected InfoItem(String url, String name, List<Image> thumbnails) {
        this.url = url;
        this.name = name;
        this.thumbnails = thumbnails;
    }

    public String getUrl() { return url; }

    public String getName() { return name; }

    public List<Image> getThumbnails() { return thumbnails; }
}
