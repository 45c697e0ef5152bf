// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public final class AudioStream extends Stream {
    public AudioStream(String content, int itag, MediaFormat format, DeliveryMethod deliveryMethod) {
        super(content, true, itag, format, deliveryMethod);
    }
}
