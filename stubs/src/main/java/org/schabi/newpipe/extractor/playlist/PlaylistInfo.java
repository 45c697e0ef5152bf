// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.playlist;

import java.io.IOException;

import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public final class PlaylistInfo extends ListInfo<StreamInfoItem> {
    private PlaylistInfo(InfoItemsPage<StreamInfoItem> first) {
        super(first);
    }

    public static PlaylistInfo getInfo(StreamingService service, String url)
            throws IOException, ExtractionException {
        PlaylistExtractor extractor = service.getPlaylistExtractor(url);
        extractor.fetchPage();
        // Only the first page is kept, while the library's PlaylistInfo also reads uploader,
        // stream count and thumbnails.
        return new PlaylistInfo(extractor.getInitialPage());
    }

    public static InfoItemsPage<StreamInfoItem> getMoreItems(StreamingService service, String url, Page page)
            throws IOException, ExtractionException {
        return service.getPlaylistExtractor(url).getPage(page);
    }
}
