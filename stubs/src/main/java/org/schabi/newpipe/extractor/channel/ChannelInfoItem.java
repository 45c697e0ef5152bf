// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.channel;

import java.util.List;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;

/** A channel in a list of results. */
public final class ChannelInfoItem extends InfoItem {
    private final long subscriberCount;
    private final long streamCount;

    public ChannelInfoItem(String url, String name, List<Image> avatars, long subscriberCount, long streamCount) {
        super(url, name, avatars);
        this.subscriberCount = subscriberCount;
        this.streamCount = streamCount;
    }

    public long getSubscriberCount() { return subscriberCount; }

    public long getStreamCount() { return streamCount; }
}
