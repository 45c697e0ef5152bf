package uk.co.cyvovel.auto.tube;

import java.io.IOException;

/**
 * Raised when an item has no supported MP4 stream with audio, suggesting
 * Listen instead.
 */
public final class VideoUnavailableException extends IOException {
    /**
     * The message alone carries the advice to try Listen; no cause is attached.
     */
    public VideoUnavailableException() {
        super("Video unavailable: this item has no supported MP4 stream with "
                + "audio. Try Listen instead.");
    }
}
