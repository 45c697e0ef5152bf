// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/** One playable file of a video: its URL, itag, format and delivery. */
public abstract class Stream {
    private final String content;
    private final boolean isUrl;
    private final int itag;
    private final MediaFormat format;
    private final DeliveryMethod deliveryMethod;

    protected Stream(String content, boolean isUrl, int itag, MediaFormat format, DeliveryMethod deliveryMethod) {
        this.content = content;
        this.isUrl = isUrl;
        this.itag = itag;
        this.format = format;
        this.deliveryMethod = deliveryMethod;
    }

    public String getContent() { return content; }

    public boolean isUrl() { return isUrl; }

    public int getItag() { return itag; }

    public MediaFormat getFormat() { return format; }

    public DeliveryMethod getDeliveryMethod() { return deliveryMethod; }
}
