// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.comments;

import java.io.IOException;

import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

public final class CommentsInfo extends ListInfo<CommentsInfoItem> {
    private final boolean commentsDisabled;

    /**
     * A failing first page throws here, where the library records it as an error on the info.
     */
    private CommentsInfo(CommentsExtractor extractor) throws IOException, ExtractionException {
        super(extractor.getInitialPage());
        this.commentsDisabled = extractor.isCommentsDisabled();
    }

    public static CommentsInfo getInfo(StreamingService service, String url)
            throws IOException, ExtractionException {
        CommentsExtractor extractor = service.getCommentsExtractor(url);
        extractor.fetchPage();
        return new CommentsInfo(extractor);
    }

    public boolean isCommentsDisabled() { return commentsDisabled; }
}
