/*
 * Merges remote and local track lists into one read-only, newest-first list with an id lookup, and
 * answers folder queries over it. Folder membership depends only on a track and a container
 * string. Browse ids pack a container and a track id into one string, which trackId and folderId
 * take apart again. The static flag helpers change tracks in place.
 */
package uk.co.cyvovel.auto.tube;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The merged track library, browse-id parsing, and the container filters
 * behind each folder.
 */
public final class LibraryIndex {
    public static final String EVERYTHING = "collections.everything";
    /**
     * A shared empty index for when no library is loaded.
     */
    public static final LibraryIndex EMPTY = new LibraryIndex(Collections.emptyList(), Collections.emptyList());

    private final List<TubeTrack> tracks;
    private final Map<String, TubeTrack> byId = new HashMap<>();

    public LibraryIndex(List<TubeTrack> remote, List<TubeTrack> local) {
        LinkedHashMap<String, TubeTrack> merged = new LinkedHashMap<>();
        // Remote tracks go in first, and for a repeated id the later track wins but keeps the
        // first one's position.
        for (TubeTrack track : remote) merged.put(track.id, track);
        for (TubeTrack keep : local) {
            TubeTrack matching = merged.get(keep.id);
            if (matching == null) merged.put(keep.id, keep);
            else if (matching.localUri.isEmpty() && !keep.localUri.isEmpty()) {
                TubeTrack enriched = new TubeTrack(matching.json());
                enriched.localUri = keep.localUri;
                merged.put(keep.id, enriched);
            }
        }
        List<TubeTrack> all = new ArrayList<>(merged.values());
        // Newest added first, and the stable sort keeps merge order for equal timestamps.
        all.sort((a, b) -> Long.compare(b.added, a.added));
        tracks = Collections.unmodifiableList(all);
        for (TubeTrack track : tracks) byId.put(track.id, track);
    }

    public List<TubeTrack> all() {
        return tracks;
    }

    public int size() {
        return tracks.size();
    }

    public TubeTrack find(String id) {
        // Accepts either a plain track id or a browse id, which trackId strips down first.
        return id == null ? null : byId.get(trackId(id));
    }

    public List<TubeTrack> audio(String container) {
        List<TubeTrack> result = new ArrayList<>();
        for (TubeTrack track : tracks) {
            if (!track.video && inFolder(track, container)) result.add(track);
        }
        return result;
    }

    /** The pure folder predicate the UI folders filter by. */
    public static boolean inFolder(TubeTrack track, String container) {
        // A null container throws, because Java's string switch does not accept null.
        switch (container) {
            case EVERYTHING:
            case "tube":
                return true;
            case "tube.offline":
                return !track.localUri.isEmpty();
            case "tube.favourites":
                return track.favourite;
            default:
                // 14 is the length of tube.playlist., so tube.playlist.Road matches tracks whose
                // playlist is Road.
                return container.startsWith("tube.playlist.")
                        && track.playlist.equals(container.substring(14));
        }
    }

    public Set<String> playlists() {
        TreeSet<String> names = new TreeSet<>();
        // TreeSet gives sorted, distinct names, and blank playlist names are left out.
        for (TubeTrack track : tracks) if (!track.playlist.isBlank()) names.add(track.playlist);
        return names;
    }

    public static String browseId(String container, String trackId) {
        // URL-safe Base64 without padding never contains a dot, so the first dot after tubeq. ends
        // the container, and browseId("tube", "abc") is tubeq.dHViZQ.abc.
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(container.getBytes(StandardCharsets.UTF_8));
        return "tubeq." + encoded + "." + trackId;
    }

    public static String trackId(String id) {
        if (id != null && id.startsWith("tubeq.")) {
            int separator = id.indexOf('.', 6);
            // Everything after that dot is the track id, dots included, and an id with no second
            // dot is returned unchanged.
            if (separator >= 0) return id.substring(separator + 1);
        }
        return id;
    }

    public static String folderId(String id) {
        try {
            if (id != null && id.startsWith("tubeq.")) {
                int separator = id.indexOf('.', 6);
                // Requires a non-empty container segment. Invalid Base64 throws
                // IllegalArgumentException, which is caught below, and any unparsable id falls
                // back to tube.
                if (separator > 6) {
                    return new String(Base64.getUrlDecoder().decode(id.substring(6, separator)), StandardCharsets.UTF_8);
                }
            }
        } catch (RuntimeException ignored) {
        }
        return "tube";
    }

    public static boolean isLiked(TubeTrack track) { return track.liked; }
    public static void setLiked(TubeTrack track, boolean liked) { track.liked = liked; }
    /** Flips the flag and returns the new state. */
    public static boolean toggleLiked(TubeTrack track) { return track.liked = !track.liked; }
    public static boolean isWatchLater(TubeTrack track) { return track.watchLater; }
    public static void setWatchLater(TubeTrack track, boolean later) { track.watchLater = later; }
    /**
     * The assignment expression stores the flipped value and returns it.
     */
    public static boolean toggleWatchLater(TubeTrack track) { return track.watchLater = !track.watchLater; }
}
