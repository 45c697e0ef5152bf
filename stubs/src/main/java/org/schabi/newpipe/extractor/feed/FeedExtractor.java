// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.feed;

import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/** A channel's newest uploads, newest first, with their upload dates. */
public abstract class FeedExtractor extends ListExtractor<StreamInfoItem> {
    protected FeedExtractor(String url, String channelId) {
        super(url, channelId);
    }
}
