// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.comments;

import java.util.Collections;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.stream.Description;

/** One comment: its author, text, likes and whether the uploader pinned it. */
public final class CommentsInfoItem extends InfoItem {
    private final Description commentText;
    private final int likeCount;
    private final boolean pinned;

    public CommentsInfoItem(String url, String uploaderName, Description commentText, int likeCount, boolean pinned) {
        super(url, uploaderName, Collections.<Image>emptyList());
        this.commentText = commentText;
        this.likeCount = likeCount;
        this.pinned = pinned;
    }

    public String getUploaderName() { return getName(); }

    public Description getCommentText() { return commentText; }

    public int getLikeCount() { return likeCount; }

    public boolean isPinned() { return pinned; }
}
