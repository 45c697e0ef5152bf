// Stand-in for androidx.media3.exoplayer.hls.HlsMediaSource: an HLS source for one item, opened at its
// playlist address.
package androidx.media3.exoplayer.hls;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveSource;

public final class HlsMediaSource extends ProgressiveSource {
    private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
        super(mediaItem, dataSourceFactory);
    }

    public static final class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;
        private boolean allowChunklessPreparation;

        public Factory(DataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; }

        /**
         * The flag is stored but never read in this stub, unlike media3, where it lets preparation
         * skip loading chunks.
         */
        public Factory setAllowChunklessPreparation(boolean allow) {
            allowChunklessPreparation = allow;
            return this;
        }

        @Override public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem, dataSourceFactory);
        }
    }
}
