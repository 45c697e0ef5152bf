package uk.co.cyvovel.auto.media;

import androidx.annotation.Nullable;

import java.util.concurrent.TimeoutException;

/**
 * Failure wording for library browse and search.
 */
public final class BrowseFailure {
    public static final String UNKNOWN = "Could not load that. Try again.";
    public static final String SLOW_BROWSE = "The library is taking too long to load. Try again in a moment.";
    public static final String SLOW_SEARCH = "The library is taking too long to search. Try again in a moment.";

    private BrowseFailure() {
    }

    /** Walk the cause chain (bounded, cycle-safe) and surface the root message, else {@link #UNKNOWN}. */
    public static String rootMessage(@Nullable Throwable throwable) {
        Throwable cursor = throwable;
        int hops = 0;
        // The walk stops at a self-cause or after 32 hops, so longer cause cycles such as A -> B
        // -> A still end.
        while (cursor != null && cursor.getCause() != null && cursor.getCause() != cursor && hops++ < 32) {
            cursor = cursor.getCause();
        }
        // Only the deepest cause's message is used, and messages on wrapping exceptions are
        // ignored.
        String message = cursor == null ? null : cursor.getMessage();
        return isUseful(message) ? message : UNKNOWN;
    }

    /** Browse failure wording: a timeout is called "slow"; anything else gives the root cause message. */
    public static String forBrowse(@Nullable Throwable throwable) {
        // Only the throwable itself is checked for TimeoutException. A timeout wrapped in another
        // exception gives its root message instead.
        return throwable instanceof TimeoutException ? SLOW_BROWSE : rootMessage(throwable);
    }

    /** Search failure wording: a timeout is called "slow"; anything else gives the root cause message. */
    public static String forSearch(@Nullable Throwable throwable) {
        return throwable instanceof TimeoutException ? SLOW_SEARCH : rootMessage(throwable);
    }

    private static boolean isUseful(@Nullable String message) {
        // A null message, or one that is empty or whitespace only, falls back to UNKNOWN.
        return message != null && !message.trim().isEmpty();
    }
}
