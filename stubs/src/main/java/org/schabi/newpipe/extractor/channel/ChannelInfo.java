// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.channel;

import java.io.IOException;
import java.util.List;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

public final class ChannelInfo {
    private final String id;
    private final String url;
    private final String name;
    private final List<Image> avatars;
    private final long subscriberCount;
    private final List<ListLinkHandler> tabs;

    /**
     * Fields are copied straight from the extractor, unlike the library's info classes, which
     * record a failing field as an error and go on.
     */
    private ChannelInfo(ChannelExtractor extractor) {
        this.id = extractor.getId();
        this.url = extractor.getUrl();
        this.name = extractor.getName();
        this.avatars = extractor.getAvatars();
        this.subscriberCount = extractor.getSubscriberCount();
        this.tabs = extractor.getTabs();
    }

    public static ChannelInfo getInfo(StreamingService service, String url)
            throws IOException, ExtractionException {
        ChannelExtractor extractor = service.getChannelExtractor(url);
        extractor.fetchPage();
        return new ChannelInfo(extractor);
    }

    public String getId() { return id; }

    public String getUrl() { return url; }

    public String getName() { return name; }

    public List<Image> getAvatars() { return avatars; }

    public long getSubscriberCount() { return subscriberCount; }

    public List<ListLinkHandler> getTabs() { return tabs; }
}
