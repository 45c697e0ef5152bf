// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.comments;

import org.schabi.newpipe.extractor.ListExtractor;

/** The top-level comments of a video. */
public abstract class CommentsExtractor extends ListExtractor<CommentsInfoItem> {
    protected CommentsExtractor(String url, String id) {
        super(url, id);
    }

    public abstract boolean isCommentsDisabled();
}
