// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.playlist;

import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/** The entries of a playlist or album, in order. */
public abstract class PlaylistExtractor extends ListExtractor<StreamInfoItem> {
    protected PlaylistExtractor(String url, String id) {
        super(url, id);
    }
}
