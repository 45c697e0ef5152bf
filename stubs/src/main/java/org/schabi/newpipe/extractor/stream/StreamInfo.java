// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.List;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/**
 * Holds only the uploader URL and related items; the library's StreamInfo also holds title,
 * streams and more.
 */
public final class StreamInfo {
    private final String uploaderUrl;
    private final List<InfoItem> relatedItems;

    private StreamInfo(StreamExtractor extractor) {
        this.uploaderUrl = extractor.getUploaderUrl();
        this.relatedItems = extractor.getRelatedItems();
    }

    public static StreamInfo getInfo(StreamingService service, String url) throws IOException, ExtractionException {
        StreamExtractor extractor = service.getStreamExtractor(url);
        extractor.fetchPage();
        return new StreamInfo(extractor);
    }

    public String getUploaderUrl() { return uploaderUrl; }

    public List<InfoItem> getRelatedItems() { return relatedItems; }
}
