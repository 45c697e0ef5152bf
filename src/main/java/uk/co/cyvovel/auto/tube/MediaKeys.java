/*
 * Turns a hardware key code plus the current playing state into one player action, and computes
 * bounded seek targets for skip steps. NONE covers both unmapped keys and play or pause requests
 * that already match the current state.
 */
package uk.co.cyvovel.auto.tube;

import android.view.KeyEvent;

import androidx.media3.common.C;

/** Maps hardware transport keys to player actions. */
public final class MediaKeys {
    public enum Action { PLAY, PAUSE, TOGGLE, NEXT, PREVIOUS, FORWARD, BACK, NONE }
    public static final long STEP_MS = 10_000;

    /**
     * PLAY while already playing and PAUSE while paused both yield NONE, whereas PLAY_PAUSE gives
     * TOGGLE regardless of state. Channel, skip and step keys are folded into track changes rather
     * than seeks.
     */
    public static Action actionFor(int keyCode, boolean playing) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return playing ? Action.NONE : Action.PLAY;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return playing ? Action.PAUSE : Action.NONE;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return Action.TOGGLE;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                return Action.NEXT;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                return Action.PREVIOUS;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_FORWARD:
                return Action.FORWARD;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                return Action.BACK;
            default:
                return Action.NONE;
        }
    }

    /**
     * An unset position counts as 0, the target is floored at 0, and it is capped only by a known
     * duration. Example: position 55_000, duration 60_000, delta 10_000 gives 65_000, capped to
     * 60_000; position 4_000 with delta -10_000 gives 0.
     */
    public static long seekTarget(long position, long duration, long delta) {
        long base = Math.max(0, position == C.TIME_UNSET ? 0 : position);
        long target = Math.max(0, base + delta);
        return known(duration) && target > duration ? duration : target;
    }

    /**
     * A zero or unset duration is not known, so it never caps a seek target.
     */
    public static boolean known(long ms) { return ms > 0 && ms != C.TIME_UNSET; }
}
