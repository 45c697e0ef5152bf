// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.kiosk;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;

/** A list the site picks itself, such as Trending. */
public abstract class KioskExtractor<T extends InfoItem> extends ListExtractor<T> {
    protected KioskExtractor(String url, String id) {
        super(url, id);
    }
}
