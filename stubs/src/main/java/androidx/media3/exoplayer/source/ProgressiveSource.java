// Stand-in for the single-file media source that media3's DefaultMediaSourceFactory and HlsMediaSource
// make: opens the item's URI through a data source.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;

public class ProgressiveSource implements MediaSource {
    private final MediaItem mediaItem;
    private final DataSource.Factory dataSourceFactory;

    public ProgressiveSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
        if (mediaItem.localConfiguration == null) throw new NullPointerException("MediaItem has no URI");
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override public MediaItem getMediaItem() { return mediaItem; }

    @Override public void open() throws IOException {
        DataSource source = dataSourceFactory.createDataSource();
        try {
            // This only opens the address and reads nothing, where media3 reads and extracts the
            // media.
            source.open(new DataSpec(mediaItem.localConfiguration.uri));
        } finally {
            source.close();
        }
    }
}
