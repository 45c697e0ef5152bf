// Stand-in for androidx.media3.exoplayer.source.MediaSource: names the item it plays and, in place of
// media3's preparation, opens it through its data source.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;

import java.io.IOException;

public interface MediaSource {
    MediaItem getMediaItem();

    /** Stand-in hook: opens (and closes) the item's address, throwing what the data source throws. */
    void open() throws IOException;

    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);
    }

    /** Identifies the period a playback error came from. */
    final class MediaPeriodId {
        public final Object periodUid;

        public MediaPeriodId(Object periodUid) { this.periodUid = periodUid; }
    }
}
