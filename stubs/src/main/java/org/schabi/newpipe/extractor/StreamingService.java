// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor;

import java.util.Collections;
import java.util.List;

import org.schabi.newpipe.extractor.channel.ChannelExtractor;
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabExtractor;
import org.schabi.newpipe.extractor.comments.CommentsExtractor;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.feed.FeedExtractor;
import org.schabi.newpipe.extractor.kiosk.KioskList;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;
import org.schabi.newpipe.extractor.playlist.PlaylistExtractor;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

/** A site the extractor reads: hands out one extractor per request. */
public abstract class StreamingService {
    /**
     * Every getter is left to the subclass here, while the library's StreamingService builds
     * extractors from URLs through its link handler factories.
     */
    public abstract SearchExtractor getSearchExtractor(String query, List<String> contentFilter,
            String sortFilter) throws ExtractionException;

    public SearchExtractor getSearchExtractor(String query) throws ExtractionException {
        return getSearchExtractor(query, Collections.<String>emptyList(), "");
    }

    public abstract KioskList getKioskList() throws ExtractionException;

    public abstract StreamExtractor getStreamExtractor(String url) throws ExtractionException;

    public abstract ChannelExtractor getChannelExtractor(String url) throws ExtractionException;

    public abstract ChannelTabExtractor getChannelTabExtractor(ListLinkHandler tab) throws ExtractionException;

    public abstract FeedExtractor getFeedExtractor(String url) throws ExtractionException;

    public abstract PlaylistExtractor getPlaylistExtractor(String url) throws ExtractionException;

    public abstract CommentsExtractor getCommentsExtractor(String url) throws ExtractionException;
}
