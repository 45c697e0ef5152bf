// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor;

/** Container formats of the streams. */
public enum MediaFormat {
    MPEG_4("MPEG-4", "video/mp4"),
    WEBM("WebM", "video/webm"),
    M4A("m4a", "audio/mp4"),
    WEBMA_OPUS("WebM Opus", "audio/webm"),
    VTT("WebVTT", "text/vtt");

    private final String name;
    private final String mimeType;

    MediaFormat(String name, String mimeType) {
        this.name = name;
        this.mimeType = mimeType;
    }

    public String getName() { return name; }

    public String getMimeType() { return mimeType; }
}
