// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.channel.tabs;

import java.io.IOException;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

public final class ChannelTabInfo extends ListInfo<InfoItem> {
    private ChannelTabInfo(InfoItemsPage<InfoItem> first) {
        super(first);
    }

    public static ChannelTabInfo getInfo(StreamingService service, ListLinkHandler tab)
            throws IOException, ExtractionException {
        ChannelTabExtractor extractor = service.getChannelTabExtractor(tab);
        extractor.fetchPage();
        // The first page's errors are dropped here, since ListInfo keeps only items and the next
        // page.
        return new ChannelTabInfo(extractor.getInitialPage());
    }

    public static InfoItemsPage<InfoItem> getMoreItems(StreamingService service, ListLinkHandler tab, Page page)
            throws IOException, ExtractionException {
        return service.getChannelTabExtractor(tab).getPage(page);
    }
}
