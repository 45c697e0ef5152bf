// Stand-in for androidx.media3.exoplayer.DefaultLoadControl: holds the buffer durations, checked as
// media3 checks them.
package androidx.media3.exoplayer;

public final class DefaultLoadControl implements LoadControl {
    public final int minBufferMs;
    public final int maxBufferMs;
    public final int bufferForPlaybackMs;
    public final int bufferForPlaybackAfterRebufferMs;
    public final boolean prioritizeTimeOverSizeThresholds;

    private DefaultLoadControl(Builder b) {
        minBufferMs = b.minBufferMs;
        maxBufferMs = b.maxBufferMs;
        bufferForPlaybackMs = b.bufferForPlaybackMs;
        bufferForPlaybackAfterRebufferMs = b.bufferForPlaybackAfterRebufferMs;
        prioritizeTimeOverSizeThresholds = b.prioritizeTimeOverSizeThresholds;
    }

    public static final class Builder {
        private int minBufferMs = 50_000;
        private int maxBufferMs = 50_000;
        private int bufferForPlaybackMs = 2_500;
        private int bufferForPlaybackAfterRebufferMs = 5_000;
        private boolean prioritizeTimeOverSizeThresholds;

        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                int bufferForPlaybackAfterRebufferMs) {
            if (bufferForPlaybackMs < 0 || bufferForPlaybackAfterRebufferMs < 0
                    || bufferForPlaybackMs > minBufferMs || bufferForPlaybackAfterRebufferMs > minBufferMs
                    || minBufferMs > maxBufferMs) {
                throw new IllegalArgumentException("buffer durations out of order");
            }
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            return this;
        }

        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritize) {
            this.prioritizeTimeOverSizeThresholds = prioritize;
            return this;
        }

        /**
         * May be called again, and setters stay usable afterwards; media3's builder throws
         * IllegalStateException on a second build or on a setter after build.
         */
        public DefaultLoadControl build() { return new DefaultLoadControl(this); }
    }
}
