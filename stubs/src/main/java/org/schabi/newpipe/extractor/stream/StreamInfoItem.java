// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.stream;

import java.util.List;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.localization.DateWrapper;

/** A video, short or song in a list. */
public final class StreamInfoItem extends InfoItem {
    private final String uploaderName;
    private final String uploaderUrl;
    private final long duration;
    private final StreamType streamType;
    private final boolean shortFormContent;
    private final DateWrapper uploadDate;

    /**
     * Sets all fields here with no service id; the library's constructor takes service id, URL,
     * name and type, then setters fill the rest.
     */
    public StreamInfoItem(String url, String name, List<Image> thumbnails, String uploaderName, String uploaderUrl,
            long duration, StreamType streamType, boolean shortFormContent, DateWrapper uploadDate) {
        super(url, name, thumbnails);
        this.uploaderName = uploaderName;
        this.uploaderUrl = uploaderUrl;
        this.duration = duration;
        this.streamType = streamType;
        this.shortFormContent = shortFormContent;
        this.uploadDate = uploadDate;
    }

    public String getUploaderName() { return uploaderName; }

    public String getUploaderUrl() { return uploaderUrl; }

    /** In seconds. */
    public long getDuration() { return duration; }

    public StreamType getStreamType() { return streamType; }

    public boolean isShortFormContent() { return shortFormContent; }

    public DateWrapper getUploadDate() { return uploadDate; }
}
