// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.search;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;

/** The results of one query under one content filter. */
public abstract class SearchExtractor extends ListExtractor<InfoItem> {
    protected SearchExtractor(String url, String query) {
        super(url, query);
    }
}
