package uk.co.cyvovel.auto.tube;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static store of tracks offered for autoplay, plus a bounded history of played ids. Writers hold
 * the class lock; find reads the concurrent map without it.
 */
public final class UpNext {
    public static final int FETCH = 5;
    public static final int REMEMBER = 60;
    static final long MIN_SECONDS = 60, MAX_SECONDS = 20 * 60;
    /**
     * Entries leave only through clear(), so the map grows with every accepted or registered
     * track.
     */
    private static final Map<String, TubeTrack> transientTracks = new ConcurrentHashMap<>();
    private static final Deque<String> recent = new ArrayDeque<>();
    private UpNext() {}

    public static TubeTrack find(String id) { return id == null ? null : transientTracks.get(LibraryIndex.trackId(id)); }
    public static synchronized void played(String id) {
        String key = LibraryIndex.trackId(id); if (key == null) return;
        // Removing first moves a replayed id to the newest end. Past REMEMBER (60), the oldest ids
        // drop off.
        recent.remove(key); recent.addLast(key);
        while (recent.size() > REMEMBER) recent.removeFirst();
    }
    public static synchronized List<TubeTrack> accept(List<TubeTrack> results, Collection<String> avoid, int max) {
        // Recent plays and avoid ids, both normalized by LibraryIndex.trackId, are filtered out.
        // seen.add also drops duplicates within results.
        Set<String> seen = new HashSet<>(recent);
        for (String id : avoid) seen.add(LibraryIndex.trackId(id));
        List<TubeTrack> out = new ArrayList<>();
        for (TubeTrack track : results) {
            if (track == null || track.video || !seen.add(track.id) || !YouTubeSource.isLikelyMusic(track.title, track.artist)) continue;
            transientTracks.put(track.id, track); out.add(track); if (out.size() >= max) break;
        }
        return out;
    }
    /** Registers audio tracks so find() can return them, without filtering out recent plays. */
    public static synchronized List<TubeTrack> register(List<TubeTrack> results, int max) {
        Set<String> seen = new HashSet<>(); List<TubeTrack> out = new ArrayList<>();
        for (TubeTrack track : results) {
            if (track == null || track.video || !seen.add(track.id)) continue;
            transientTracks.put(track.id, track); out.add(track); if (out.size() >= max) break;
        }
        return out;
    }
    /** Audio tracks from the library that are not in avoid, up to max. */
    public static List<TubeTrack> fromLibrary(List<TubeTrack> library, Collection<String> avoid, int max) {
        // Not synchronized, since only local sets and lists are touched.
        Set<String> blocked = new HashSet<>(); for (String id : avoid) blocked.add(LibraryIndex.trackId(id));
        List<TubeTrack> out = new ArrayList<>();
        for (TubeTrack track : library) {
            if (!track.video && !blocked.contains(track.id)) {
                out.add(track);
                if (out.size() >= max) break;
            }
        }
        return out;
    }
    public static synchronized void clear() { transientTracks.clear(); recent.clear(); }
    public static boolean due(boolean enabled, boolean autoplay, int index, int size) {
        // True only at the last index of a non-empty queue.
        return enabled && autoplay && size > 0 && index == size - 1;
    }
    public static boolean musicLength(long seconds) {
        // Both bounds are inclusive: 60 s to 1,200 s.
        return seconds >= MIN_SECONDS && seconds <= MAX_SECONDS;
    }
}
