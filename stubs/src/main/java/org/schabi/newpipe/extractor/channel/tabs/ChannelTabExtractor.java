// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.channel.tabs;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;

/** One tab of a channel (its videos, its shorts). */
public abstract class ChannelTabExtractor extends ListExtractor<InfoItem> {
    protected ChannelTabExtractor(String url, String id) {
        super(url, id);
    }
}
