package uk.co.cyvovel.auto.tube;

/**
 * Session memory for YouTube rate blocks, keyed by network, so a block on one
 * network does not apply to another.
 */
public final class YouTubeAccess {
    /** Quiet period after a block. */
    public static final long BLOCK_MS = 10 * 60_000L;

    /**
     * Only one network is remembered at a time, so a block on a new network replaces the old one.
     */
    private static volatile String blockedNetwork = "";
    private static volatile long blockedUntil;

    private YouTubeAccess() {
    }

    public static void recordBlock(String network, long nowMs) {
        // A null network is stored as "unknown", the same key blocked() uses for null.
        blockedNetwork = network != null ? network : "unknown";
        blockedUntil = nowMs + BLOCK_MS;
    }

    public static void recordSuccess() {
        // The network is left in place, but blocked() is false once the expiry is zero.
        blockedUntil = 0L;
    }

    public static boolean blocked(String network, long nowMs) {
        String key = network != null ? network : "unknown";
        return nowMs < blockedUntil && blockedNetwork.equals(key);
    }

    public static void clear() {
        blockedUntil = 0L;
        blockedNetwork = "";
    }
}
