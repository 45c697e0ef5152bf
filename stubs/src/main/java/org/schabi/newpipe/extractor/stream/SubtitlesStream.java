// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/** A caption track and the language tag it is written in ("en", "pt-BR"). */
public final class SubtitlesStream extends Stream {
    private final String languageTag;

    public SubtitlesStream(String content, MediaFormat format, String languageTag) {
        super(content, true, -1, format, DeliveryMethod.PROGRESSIVE_HTTP);
        this.languageTag = languageTag;
    }

    public String getLanguageTag() { return languageTag; }
}
