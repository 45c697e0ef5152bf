// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.stream;

import java.util.List;

import org.schabi.newpipe.extractor.Extractor;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.MediaFormat;

/** A video's page: its streams, its uploader and what is related to it. */
public abstract class StreamExtractor extends Extractor {
    protected StreamExtractor(String url, String id) {
        super(url, id);
    }

    public abstract List<AudioStream> getAudioStreams();

    public abstract List<VideoStream> getVideoStreams();

    public abstract List<VideoStream> getVideoOnlyStreams();

    public abstract List<SubtitlesStream> getSubtitles(MediaFormat format);

    public abstract String getUploaderUrl();

    public abstract List<InfoItem> getRelatedItems();
}
