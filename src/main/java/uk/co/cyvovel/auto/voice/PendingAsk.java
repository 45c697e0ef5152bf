package uk.co.cyvovel.auto.voice;

/** Remembers which assistant provider a question is waiting on. */
public final class PendingAsk {
    private String provider;

    /**
     * A later call replaces the earlier provider, so only one provider is remembered.
     */
    public synchronized void await(String providerId) {
        if (providerId == null || providerId.isEmpty()) throw new IllegalArgumentException("provider required");
        provider = providerId;
    }

    public synchronized boolean waiting() { return provider != null; }

    /** Returns the provider once and clears it. */
    public synchronized String take() { String value = provider; provider = null; return value; }

    /** Clears the waiting provider and returns it. */
    public synchronized String cancel() { return take(); }
}
