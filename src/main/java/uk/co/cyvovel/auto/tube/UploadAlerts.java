/*
 * Picks which channel uploads to announce, based on upload timestamps and a remembered set of
 * already-announced video keys. Callers pass in the previous global and per-channel check times
 * plus the remembered keys. They get back a Selection holding the tracks to announce, the updated
 * keys and the new timestamps, which they must store and pass to the next call. On a channel's
 * first check, its current uploads are recorded without being announced. The key set is trimmed to
 * the most recently added entries.
 */
package uk.co.cyvovel.auto.tube;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Filters channel uploads that appeared after the previous subscription check. */
public final class UploadAlerts {
    public static final long PERIOD_HOURS = 6L;
    public static final String CHANNEL_ID = "pharoah_tube_new_uploads";
    public static final String CHANNEL_NAME = "Subscribed channel uploads";
    /**
     * This is the cap addBounded enforces on the remembered key set. The least recently added keys
     * are evicted first.
     */
    public static final int MAX_REMEMBERED_KEYS = 500;

    private UploadAlerts() {}

    /**
     * A track is identified by its share link, then by its trimmed page, then by its id. An empty
     * result means the track has no key and is never announced.
     */
    public static String videoKey(TubeTrack track) {
        if (track == null) return "";
        String link = ShareLinks.link(track);
        if (link != null && !link.isEmpty()) return link;
        if (track.page != null && !track.page.isEmpty()) return track.page.trim();
        return track.id == null ? "" : track.id;
    }

    /**
     * Wraps a single feed as one synthetic channel, "_feed". A non-positive lastCheckedMs leaves
     * that channel without a stored time, so the feed gets baselined instead of announced.
     */
    public static Selection selectNewUploads(List<TubeTrack> latestTracks, long lastCheckedMs,
            Collection<String> notifiedKeys, long nowMs) {
        if (latestTracks == null) {
            return selectNewUploadsByChannel(Map.of(), lastCheckedMs, Map.of(), notifiedKeys, nowMs, false);
        }
        return selectNewUploadsByChannel(Map.of("_feed", latestTracks), lastCheckedMs, lastCheckedMs > 0
                ? Map.of("_feed", lastCheckedMs) : Map.of(), notifiedKeys, nowMs, true);
    }

    public static Selection selectNewUploadsByChannel(Map<String, List<TubeTrack>> latestTracksByChannel,
            long lastCheckedMs, Map<String, Long> lastCheckedMsByChannel, Collection<String> notifiedKeys,
            long nowMs) {
        return selectNewUploadsByChannel(latestTracksByChannel, lastCheckedMs, lastCheckedMsByChannel,
                notifiedKeys, nowMs, true);
    }

    /**
     * When allowInitialBaseline is false, the returned global time stays at lastCheckedMs instead
     * of moving forward.
     */
    public static Selection selectNewUploadsByChannel(Map<String, List<TubeTrack>> latestTracksByChannel,
            long lastCheckedMs, Map<String, Long> lastCheckedMsByChannel, Collection<String> notifiedKeys,
            long nowMs, boolean allowInitialBaseline) {
        // Incoming keys are trimmed and deduplicated, and their order is kept, because insertion
        // order decides which keys get evicted first.
        LinkedHashSet<String> notified = new LinkedHashSet<>();
        if (notifiedKeys != null) {
            for (String key : notifiedKeys) if (key != null && !key.isBlank()) notified.add(key.trim());
        }
        Map<String, Long> nextByChannel = new LinkedHashMap<>();
        // Stored times that are null, non-positive or under a blank key are dropped, so those
        // channels fall back to the global time.
        if (lastCheckedMsByChannel != null) {
            for (Map.Entry<String, Long> entry : lastCheckedMsByChannel.entrySet()) {
                if (entry.getKey() != null && !entry.getKey().isBlank()
                        && entry.getValue() != null && entry.getValue() > 0L) {
                    nextByChannel.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // The baseline is kept at 1 or more, so even when nowMs is 0 a baselined channel has a
        // positive time and is not treated as new again.
        long initialBaseline = Math.max(1L, nowMs);
        if (latestTracksByChannel == null || latestTracksByChannel.isEmpty()) {
            // With nothing to scan, the remembered keys and the global time come back unchanged.
            return new Selection(List.of(), new ArrayList<>(notified), lastCheckedMs, nextByChannel);
        }
        List<TubeTrack> candidates = new ArrayList<>();
        long nextGlobal = lastCheckedMs;
        for (Map.Entry<String, List<TubeTrack>> channelEntry : latestTracksByChannel.entrySet()) {
            String handle = channelEntry.getKey();
            if (handle == null || handle.isBlank()) continue;
            List<TubeTrack> latestTracks = channelEntry.getValue();
            Long stored = nextByChannel.get(handle);
            // A channel with no usable stored time uses the global time. It counts as a first
            // check only when that time is also 0 or less.
            long previous = stored != null && stored > 0L ? stored : lastCheckedMs;
            if (previous <= 0L) {
                // First check for this channel: remember current uploads without notifying.
                long newest = initialBaseline;
                if (latestTracks != null) {
                    for (TubeTrack track : latestTracks) {
                        if (track == null) continue;
                        String key = videoKey(track);
                        if (!key.isEmpty()) addBounded(notified, key);
                        if (track.uploadedAt > newest) newest = track.uploadedAt;
                    }
                }
                nextByChannel.put(handle, newest);
                if (newest > nextGlobal) nextGlobal = newest;
                continue;
            }
            // The channel's next time is at least now. For example, with previous=1000, nowMs=5000
            // and one upload at 3000, that upload is a candidate and the stored time becomes 5000.
            long channelNext = Math.max(previous, initialBaseline);
            if (latestTracks != null) {
                for (TubeTrack track : latestTracks) {
                    if (track == null) continue;
                    // The comparison is strict, so an upload stamped exactly at the previous check
                    // time is not announced.
                    if (track.uploadedAt > previous) candidates.add(track);
                    if (track.uploadedAt > channelNext) channelNext = track.uploadedAt;
                }
            }
            nextByChannel.put(handle, channelNext);
            if (channelNext > nextGlobal) nextGlobal = channelNext;
        }
        // Sorting oldest first announces tracks in upload order and adds the newest keys last, so
        // they survive eviction longest.
        candidates.sort((first, second) -> Long.compare(first.uploadedAt, second.uploadedAt));
        List<TubeTrack> notify = new ArrayList<>();
        Set<String> seenInRun = new LinkedHashSet<>();
        for (TubeTrack track : candidates) {
            String key = videoKey(track);
            // Tracks are skipped if they have no key, were announced before, or already appeared
            // earlier in this run, for example the same video listed under two channels.
            if (key.isEmpty() || notified.contains(key) || !seenInRun.add(key)) continue;
            notify.add(track);
            addBounded(notified, key);
        }
        long safeNext = allowInitialBaseline ? Math.max(nextGlobal, initialBaseline) : lastCheckedMs;
        return new Selection(notify, new ArrayList<>(notified), safeNext, nextByChannel);
    }

    /**
     * Removing before adding moves an existing key to the end. Then the oldest keys are dropped
     * from the front until the set is back at 500: a 501st key removes the first one.
     */
    private static void addBounded(LinkedHashSet<String> values, String key) {
        values.remove(key);
        values.add(key);
        while (values.size() > MAX_REMEMBERED_KEYS) {
            Iterator<String> oldest = values.iterator();
            oldest.next();
            oldest.remove();
        }
    }

    /**
     * The constructor copies each input into an unmodifiable list or map, so later changes to the
     * caller's collections do not affect it.
     */
    public static final class Selection {
        public final List<TubeTrack> notifyTracks;
        public final List<String> updatedNotifiedKeys;
        public final long nextLastCheckMs;
        public final Map<String, Long> nextChannelLastCheckMs;

        /**
         * This form leaves the per-channel times empty.
         */
        public Selection(List<TubeTrack> notifyTracks, List<String> updatedNotifiedKeys, long nextLastCheckMs) {
            this(notifyTracks, updatedNotifiedKeys, nextLastCheckMs, Map.of());
        }

        public Selection(List<TubeTrack> notifyTracks, List<String> updatedNotifiedKeys, long nextLastCheckMs,
                Map<String, Long> nextChannelLastCheckMs) {
            this.notifyTracks = Collections.unmodifiableList(new ArrayList<>(notifyTracks));
            this.updatedNotifiedKeys = Collections.unmodifiableList(new ArrayList<>(updatedNotifiedKeys));
            this.nextLastCheckMs = nextLastCheckMs;
            this.nextChannelLastCheckMs = Collections.unmodifiableMap(new LinkedHashMap<>(nextChannelLastCheckMs));
        }
    }
}
