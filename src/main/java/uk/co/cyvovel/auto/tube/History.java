package uk.co.cyvovel.auto.tube;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ring of recently played tracks plus, per track, where playback stopped.
 * Videos with a resumable position are surfaced as "Continue Watching".
 */
public final class History {
    public static final String PREFS_NAME = "pharoah_tube_history";
    public static final String KEY_RING = "ring";
    public static final int MAX_ENTRIES = 200;

    private History() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** A played track plus where playback stopped, for Continue Watching and resume. */
    public static final class Entry {
        public final TubeTrack track;
        public final long positionMs;
        public final long durationMs;
        public final long timestamp;

        public Entry(TubeTrack track, long positionMs, long durationMs, long timestamp) {
            this.track = track;
            this.positionMs = positionMs;
            this.durationMs = durationMs;
            this.timestamp = timestamp;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject json = track.toJson();
            json.put("pos", positionMs);
            json.put("dur", durationMs);
            json.put("ts", timestamp);
            return json;
        }

        public static Entry fromJson(JSONObject json) {
            try {
                TubeTrack track = TubeTrack.fromJson(json);
                long position = json.optLong("pos", 0L);
                // Older records without "dur" fall back to the track's duration in seconds × 1000.
                long duration = json.optLong("dur", track.duration * 1000L);
                // A missing timestamp takes load time, so such entries look new.
                long timestamp = json.optLong("ts", System.currentTimeMillis());
                return new Entry(track, position, duration, timestamp);
            } catch (Exception e) {
                // An unreadable entry becomes null and parseEntries skips it, rather than losing
                // the whole ring.
                return null;
            }
        }
    }

    /**
     * The single playback-history write path: newest first, bounded, de-duplicated
     * by track id (replaying updates the entry's position rather than adding a
     * second one).
     */
    public static List<Entry> appendEntry(List<Entry> current, TubeTrack track, long positionMs,
                                          long durationMs, long nowMs) {
        // Works on a copy, so the caller's list is never changed. A track without an id leaves the
        // ring as it was.
        List<Entry> ring = current == null ? new ArrayList<>() : new ArrayList<>(current);
        if (track == null || track.id == null || track.id.isEmpty()) return ring;
        // Removing the old entry before inserting keeps one entry per id and moves a replay to the
        // front.
        ring.removeIf(entry -> entry.track.id.equals(track.id));
        long duration = durationMs > 0 ? durationMs : track.duration * 1000L;
        // Negative positions are stored as 0. A nowMs of 0 or less uses the clock.
        ring.add(0, new Entry(track, Math.max(0L, positionMs), duration,
                nowMs > 0 ? nowMs : System.currentTimeMillis()));
        // Drops the oldest entries past 200.
        while (ring.size() > MAX_ENTRIES) {
            ring.remove(ring.size() - 1);
        }
        return ring;
    }

    /** Moves track to the front and records where playback stopped. */
    public static synchronized void record(Context context, TubeTrack track, long positionMs, long durationMs) {
        if (context == null || track == null || track.id == null || track.id.isEmpty()) return;
        // This load-modify-save is synchronized, so two record calls in this process can't
        // overwrite each other. apply() updates the in-memory preferences at once, so the next
        // load sees the change.
        save(context, appendEntry(load(context), track, positionMs, durationMs, System.currentTimeMillis()));
    }

    /** Recent history, newest first. */
    public static synchronized List<Entry> recentEntries(Context context, int limit) {
        if (context == null) return Collections.emptyList();
        List<Entry> ring = load(context);
        // A limit of 0 or less returns everything. The sublist is copied, so the caller holds no
        // view onto the ring.
        if (limit > 0 && ring.size() > limit) return new ArrayList<>(ring.subList(0, limit));
        return ring;
    }

    public static synchronized List<TubeTrack> recent(Context context, int limit) {
        List<Entry> entries = recentEntries(context, limit);
        List<TubeTrack> tracks = new ArrayList<>(entries.size());
        for (Entry entry : entries) {
            tracks.add(entry.track);
        }
        return tracks;
    }

    /** Videos with a resumable position, newest first, capped at {@code limit} (0 = all). */
    public static List<TubeTrack> filterContinueWatching(List<Entry> entries, int limit) {
        List<TubeTrack> result = new ArrayList<>();
        if (entries == null) return result;
        for (Entry entry : entries) {
            // Audio never appears in Continue Watching.
            if (!entry.track.video) continue;
            if (resumePosition(entry.positionMs, entry.durationMs) <= 0L) continue;
            result.add(entry.track);
            if (limit > 0 && result.size() >= limit) break;
        }
        return result;
    }

    /** Videos with a resumable position, newest first. */
    public static synchronized List<TubeTrack> continueWatching(Context context, int limit) {
        return filterContinueWatching(load(context), limit);
    }

    /** Resume position for a track id, 0 if none was recorded or it ended near the start/end. */
    public static synchronized long resumePosition(Context context, String id) {
        if (context == null || id == null || id.isEmpty()) return 0L;
        for (Entry entry : load(context)) {
            // The ring is newest first and holds one entry per id, so the first match is the
            // latest play.
            if (entry.track.id.equals(id)) return resumePosition(entry.positionMs, entry.durationMs);
        }
        return 0L;
    }

    public static synchronized void clear(Context context) {
        if (context == null) return;
        prefs(context).edit().remove(KEY_RING).apply();
    }

    public static List<Entry> parseEntries(String json) {
        List<Entry> ring = new ArrayList<>();
        // Null, empty or corrupt JSON gives an empty ring.
        if (json == null || json.isEmpty()) return ring;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                Entry entry = Entry.fromJson(array.getJSONObject(i));
                if (entry != null) ring.add(entry);
            }
        } catch (Exception e) {
            // treat a corrupt ring as empty rather than crash
        }
        return ring;
    }

    public static String serializeEntries(List<Entry> entries) {
        JSONArray array = new JSONArray();
        if (entries != null) {
            for (Entry entry : entries) {
                try {
                    // A skipped entry is missing from the saved string, so it is lost on the next
                    // save.
                    array.put(entry.toJson());
                } catch (Exception e) {
                    // skip an entry that will not serialise
                }
            }
        }
        return array.toString();
    }

    private static List<Entry> load(Context context) {
        return parseEntries(prefs(context).getString(KEY_RING, "[]"));
    }

    private static void save(Context context, List<Entry> ring) {
        prefs(context).edit().putString(KEY_RING, serializeEntries(ring)).apply();
    }

    /**
     * The position to resume from: only when playback stopped meaningfully into
     * the video (past 10 s, before the last 10 s); otherwise 0 (play from start).
     */
    public static long resumePosition(long positionMs, long durationMs) {
        // For a 60 000 ms video, positions 10 001–49 999 resume. A video of 20 s or less never
        // resumes.
        if (positionMs > 10_000L && durationMs > 20_000L && positionMs < durationMs - 10_000L) {
            return positionMs;
        }
        return 0L;
    }
}
