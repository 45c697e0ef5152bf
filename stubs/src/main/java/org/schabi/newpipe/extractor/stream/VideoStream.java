// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/** A muxed (picture and sound) or video-only stream with its resolution label ("720p", "1080p60"). */
public final class VideoStream extends Stream {
    private final String resolution;
    private final boolean videoOnly;

    public VideoStream(String content, int itag, MediaFormat format, DeliveryMethod deliveryMethod,
            String resolution, boolean videoOnly) {
        super(content, true, itag, format, deliveryMethod);
        this.resolution = resolution;
        this.videoOnly = videoOnly;
    }

    public String getResolution() { return resolution; }

    public boolean isVideoOnly() { return videoOnly; }
}
