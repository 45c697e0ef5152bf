/*
 * Classifies playback failures and turns them into user-facing text by walking each error's cause
 * chain. Each walk tests extractor exception types and lower-cased message phrases at every level,
 * stopping at the end of the chain or at an error that names itself as its cause. friendly checks
 * the bot block across the whole chain first, then age, private, region and paid content level by
 * level, and finally falls back to the outer error's own message or GENERIC.
 */
package uk.co.cyvovel.auto.tube;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedByInterruptException;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import org.schabi.newpipe.extractor.exceptions.AgeRestrictedContentException;
import org.schabi.newpipe.extractor.exceptions.GeographicRestrictionException;
import org.schabi.newpipe.extractor.exceptions.PaidContentException;
import org.schabi.newpipe.extractor.exceptions.PrivateContentException;
import org.schabi.newpipe.extractor.exceptions.SignInConfirmNotBotException;

/**
 * User-facing playback messages. Only an explicit bot check is reported as a
 * YouTube block.
 */
public final class PlaybackMessages {
    public static final String GENERIC = "Could not load media. Check your connection and retry.";
    public static final String BLOCKED =
            "YouTube is blocking this connection right now. Pharoah Tube tried its other routes. Switch between Wi\u2011Fi and mobile data, then tap to retry.";
    private static final String AGE =
            "This video is age-restricted on YouTube and cannot be played here.";
    private static final String PRIVATE = "This video is private.";

    private PlaybackMessages() {}

    /**
     * A null message becomes empty so the contains checks need no null guard; Locale.ROOT keeps
     * lower-casing independent of the device language.
     */
    private static String lower(Throwable error) {
        String message = error.getMessage();
        return message == null ? "" : message.toLowerCase(Locale.ROOT);
    }

    public static boolean isYouTubeBlock(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof SignInConfirmNotBotException
                    || lower(current).contains("not a bot"))
                return true;
            // Stops on a self-referencing cause, which would otherwise loop forever.
            if (current.getCause() == current) return false;
        }
        return false;
    }

    /**
     * Covers the same content cases as friendly, but not bot blocks, so a blocked request is not
     * reported as terminal.
     */
    public static boolean isTerminalContent(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            String message = lower(current);
            if (current instanceof AgeRestrictedContentException
                    || current instanceof PrivateContentException
                    || current instanceof GeographicRestrictionException
                    || current instanceof PaidContentException
                    || message.contains("confirm your age")
                    || message.contains("age-restricted")
                    || message.contains("private video")
                    || message.contains("video is private"))
                return true;
            if (current.getCause() == current) return false;
        }
        return false;
    }

    /** Whether the failure comes from cancellation or interruption rather than a real error. */
    public static boolean isCancellation(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            // Timeouts are skipped rather than counted, so the walk carries on to their causes; a
            // timeout wrapping an InterruptedException still counts as cancellation.
            if (current instanceof SocketTimeoutException) {
                // A socket timeout is an InterruptedIOException, but it is a network
                // failure rather than task cancellation.
                if (current.getCause() == current) return false;
                continue;
            }
            if (current instanceof InterruptedException
                    || current instanceof InterruptedIOException
                    || current instanceof CancellationException
                    || current instanceof ClosedByInterruptException) {
                return true;
            }
            if (current.getCause() == current) break;
        }
        return false;
    }

    public static String friendly(Throwable error) {
        // Checked before the content loop, a bot check anywhere in the chain wins over an age or
        // privacy match nearer the top.
        if (isYouTubeBlock(error)) return BLOCKED;
        for (Throwable current = error; current != null; current = current.getCause()) {
            String message = lower(current);
            if (current instanceof AgeRestrictedContentException
                    || message.contains("confirm your age")
                    || message.contains("age-restricted"))
                return AGE;
            if (current instanceof PrivateContentException
                    || message.contains("private video")
                    || message.contains("video is private"))
                return PRIVATE;
            if (current instanceof GeographicRestrictionException)
                return "This video is not available in your country.";
            if (current instanceof PaidContentException)
                return "This video needs a paid YouTube membership.";
            if (current.getCause() == current) break;
        }
        // Only the outermost message is used, never a cause's; a null error, or a null or blank
        // message, gives GENERIC.
        String message = error == null ? null : error.getMessage();
        return message == null || message.isBlank() ? GENERIC : message;
    }
}
