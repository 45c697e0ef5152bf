// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.channel;

import java.util.List;

import org.schabi.newpipe.extractor.Extractor;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

/** A channel's page: its name, avatars, subscriber count and tabs. */
public abstract class ChannelExtractor extends Extractor {
    protected ChannelExtractor(String url, String id) {
        super(url, id);
    }

    public abstract String getName();

    public abstract List<Image> getAvatars();

    public abstract long getSubscriberCount();

    public abstract List<ListLinkHandler> getTabs();
}
