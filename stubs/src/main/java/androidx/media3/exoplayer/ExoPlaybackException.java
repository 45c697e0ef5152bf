// Stand-in for androidx.media3.exoplayer.ExoPlaybackException: a playback error with its type and the
// media period it came from.
package androidx.media3.exoplayer;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.source.MediaSource;

public final class ExoPlaybackException extends PlaybackException {
    public static final int TYPE_SOURCE = 0;

    public final int type;
    public final MediaSource.MediaPeriodId mediaPeriodId;

    ExoPlaybackException(int type, Throwable cause, int errorCode, MediaSource.MediaPeriodId mediaPeriodId) {
        super("Source error", cause, errorCode);
        this.type = type;
        this.mediaPeriodId = mediaPeriodId;
    }
}
