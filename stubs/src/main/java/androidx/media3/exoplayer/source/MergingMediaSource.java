// Stand-in for androidx.media3.exoplayer.source.MergingMediaSource: plays its sources together; the
// first one names the item, and every one must open.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;

import java.io.IOException;

public final class MergingMediaSource implements MediaSource {
    private final MediaSource[] sources;

    public MergingMediaSource(boolean adjustPeriodTimeOffsets, MediaSource... sources) {
        this.sources = sources.clone();
    }

    @Override public MediaItem getMediaItem() { return sources[0].getMediaItem(); }

    @Override public void open() throws IOException {
        for (MediaSource source : sources) source.open();
    }
}
