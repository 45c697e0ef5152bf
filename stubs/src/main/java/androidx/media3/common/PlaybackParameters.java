// Stand-in for androidx.media3.common.PlaybackParameters: the playback speed.
package androidx.media3.common;

/**
 * Keeps no pitch, while media3's one-argument constructor sets pitch to 1.
 */
public final class PlaybackParameters {
    public final float speed;

    public PlaybackParameters(float speed) {
        if (!(speed > 0)) throw new IllegalArgumentException("speed " + speed);
        this.speed = speed;
    }
}
