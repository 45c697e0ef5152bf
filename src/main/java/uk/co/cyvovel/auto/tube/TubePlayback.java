/*
 * Resolves a track to something the player can open. It tries a saved local copy first, then a
 * direct URL cached for TTL_MS, and only then a fresh lookup through the shared Sources. The cache
 * is two process-wide maps keyed by track id, one holding URLs and one holding expiry times.
 */
package uk.co.cyvovel.auto.tube;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

public final class TubePlayback {

    public static final long TTL_MS = 30 * 60 * 1000L;
    private static final ConcurrentHashMap<String, String> urls = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> expires = new ConcurrentHashMap<>();
    private static volatile Sources sources;

    /**
     * Double-checked lazy initialisation on a volatile field; the first caller's Context builds
     * the single Sources.
     */
    public static Sources sources(Context app) {
        Sources local = sources;
        if (local == null) synchronized (TubePlayback.class) {
            if ((local = sources) == null) sources = local = new Sources(app);
        }
        return local;
    }

    public static boolean playable(Context app, String url) {
        return sources(app).playable(url);
    }

    public static String resolve(Context app, TubeTrack track) throws Exception {
        TubeTrack stored = new TubeStore(app).find(track.id);
        if (stored != null && !stored.localUri.isEmpty()) return stored.localUri;
        TubeTrack source = stored == null ? track : stored;
        String cached = cached(source.id, System.currentTimeMillis());
        if (cached != null) return cached;
        // If this throws, nothing is cached and the exception reaches the caller.
        String direct = sources(app).resolve(source);
        cache(source.id, direct, System.currentTimeMillis());
        return direct;
    }

    static void cache(String id, String direct, long now) {
        urls.put(id, direct);
        expires.put(id, now + TTL_MS);
    }

    static String cached(String id, long now) {
        Long until = expires.get(id);
        String direct = urls.get(id);
        // An entry needs both maps and an expiry strictly in the future: cached at 0, it is valid
        // until 1,800,000 ms and already stale at exactly that time.
        return direct != null && until != null && until > now ? direct : null;
    }

    public static boolean isCached(String id) {
        return cached(id, System.currentTimeMillis()) != null;
    }

    public static void warm(Context app, TubeTrack track) {
        if (track == null || track.video || !track.localUri.isEmpty() || isCached(track.id)) return;
        // Failures are only logged, so warming the next track never throws to its caller.
        try {
            resolve(app, track);
            Log.i("PharoahAuto", "warmed next: " + track.title);
        } catch (Exception e) {
            Log.i("PharoahAuto", "warm failed: " + e.getMessage());
        }
    }

    public static void invalidate(String id) {
        // The id is first mapped through LibraryIndex.trackId; a null result removes nothing.
        String trackId = LibraryIndex.trackId(id);
        if (trackId != null) {
            urls.remove(trackId);
            expires.remove(trackId);
        }
    }

    public static void clear() {
        urls.clear();
        expires.clear();
    }
}
