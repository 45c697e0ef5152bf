/*
 * Builds the rows for three car browse folders (a catalogue, uploads from subscribed channels, and
 * recent history) and maps car media ids back to playable tracks. rows() dispatches on the folder
 * id. Each loader reads through the injected Source, normalises entries with toAudioTrack and
 * de-duplicates them by id. It then registers the list with UpNext, caches it per folder in
 * cachedTracks and clears that folder's stored reason. On failure, or on the main thread without a
 * cached list, a loader returns one status row whose subtitle is kept in lastStatusReasons for
 * statusExplanation. resolveTrack falls back to the cached lists and reloads them through rows()
 * when they are empty.
 */
package uk.co.cyvovel.auto.media;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import uk.co.cyvovel.auto.tube.ChannelFeed;
import uk.co.cyvovel.auto.tube.History;
import uk.co.cyvovel.auto.tube.LibraryIndex;
import uk.co.cyvovel.auto.tube.SeloSource;
import uk.co.cyvovel.auto.tube.Subscriptions;
import uk.co.cyvovel.auto.tube.TubeStore;
import uk.co.cyvovel.auto.tube.TubeTrack;
import uk.co.cyvovel.auto.tube.UpNext;

/**
 * Builds the car browse folders for Sélo, subscribed channels and recent history.
 */
final class CarFeeds {
    static final String SELO = "car.selo";
    static final String CHANNELS = "car.channels";
    static final String RECENT = "car.recent";
    /**
     * A status row's media id is this prefix plus the folder id, for example
     * "car.status.car.recent"; statusExplanation strips the prefix to find the stored reason.
     */
    static final String STATUS_PREFIX = "car.status.";
    /**
     * Caps the tracks taken from each channel feed, the history request, and the size of the
     * de-duplicated channel and history lists; the catalogue list is not capped.
     */
    static final int MAX_ITEMS = 30;
    /**
     * Default overall wait for all channel fetches together, used by the one-argument constructor.
     */
    private static final long CHANNEL_DEADLINE_MS = 6_000L;

    /** Shared daemon pool for subscribed-channel fetches. */
    private static final ExecutorService CHANNEL_POOL =
        Executors.newCachedThreadPool(r -> {
            // Daemon threads keep pending channel fetches from holding the process open; the
            // cached pool starts a new thread when no idle one is free.
            Thread t = new Thread(r, "car-channel-feed");
            t.setDaemon(true);
            return t;
        });

    /**
     * Every data read goes through this interface, so the loaders work with androidSource or any
     * other implementation.
     */
    interface Source {
        List<TubeTrack> seloCatalogue() throws Exception;
        List<Subscriptions.Channel> subscriptions() throws Exception;
        List<TubeTrack> channelLatest(String channelId) throws Exception;
        List<TubeTrack> recentHistory(int max) throws Exception;
        TubeTrack savedTrack(String trackId);

        /** True only for the Android main looper — those reads must not block. */
        boolean isMainThread();
    }

    /**
     * Immutable browse item. Track rows carry their TubeTrack; status rows carry a null track and
     * are not playable.
     */
    static final class Row {
        final String mediaId;
        final String title;
        final String artist;
        final String subtitle;
        final String artUrl;
        final String iconRes;
        final long durationSec;
        final boolean playable;
        final boolean downloaded;
        final TubeTrack track;

        private Row(String mediaId, String title, String artist, String subtitle,
                    String artUrl, String iconRes, long durationSec, boolean playable,
                    boolean downloaded, TubeTrack track) {
            this.mediaId = mediaId;
            this.title = title;
            this.artist = artist;
            this.subtitle = subtitle;
            this.artUrl = artUrl;
            this.iconRes = iconRes;
            this.durationSec = durationSec;
            this.playable = playable;
            this.downloaded = downloaded;
            this.track = track;
        }

        static Row trackRow(String folderId, TubeTrack t) {
            // A track counts as saved only when it has a non-empty local URI.
            boolean saved = t.localUri != null && !t.localUri.isEmpty();
            // Artist fallback: the track's artist, else its source name when it has a page, else
            // "On this phone". A null source here becomes "" in the constructor call.
            String by = t.artist != null && !t.artist.isEmpty() ? t.artist
                : (t.page != null && !t.page.isEmpty() ? t.source : "On this phone");
            // The offline label wins over the streaming label, so a track with both a local URI
            // and a page shows "Saved offline".
            String sub = saved ? "Saved offline"
                : (t.page != null && !t.page.isEmpty()) ? "Streams from " + t.source
                : "On this phone";
            String icon = SELO.equals(folderId) ? "art_music" : "art_tube";
            return new Row(LibraryIndex.browseId(folderId, t.id),
                t.title == null ? "" : t.title, by == null ? "" : by, sub,
                t.art == null ? "" : t.art, icon, t.duration, true, saved, t);
        }

        /**
         * A null or blank explanation is replaced by the generic connection hint. The row has zero
         * duration, no track, and is neither playable nor downloaded.
         */
        static Row statusRow(String folderId, String title, String explanation) {
            String why = explanation == null || explanation.isBlank()
                ? "Check the connection and reopen this folder."
                : explanation.trim();
            return new Row(STATUS_PREFIX + folderId, title, "", why, "",
                "ic_warning", 0, false, false, null);
        }

        boolean isStatus() {
            return mediaId != null && mediaId.startsWith(STATUS_PREFIX);
        }
    }

    private final Source source;
    private final long channelDeadlineMs;
    /**
     * Last successful list per folder id. A folder that loaded empty stores an empty list, which
     * cachedOrLoadedTracks treats as a miss and reloads.
     */
    private final Map<String, List<TubeTrack>> cachedTracks = new ConcurrentHashMap<>();
    /**
     * Reason text per folder, written by singleFailure and removed whenever that folder loads
     * successfully.
     */
    private final Map<String, String> lastStatusReasons = new ConcurrentHashMap<>();

    CarFeeds(Source source) {
        this(source, CHANNEL_DEADLINE_MS);
    }

    CarFeeds(Source source, long channelDeadlineMs) {
        this.source = source;
        // Clamped to at least 100 ms, so a deadline of 0 becomes 100.
        this.channelDeadlineMs = Math.max(100, channelDeadlineMs);
    }

    static Source androidSource(Context ctx, TubeStore store) {
        // The anonymous Source captures the application context rather than the caller's ctx.
        Context app = ctx.getApplicationContext();
        return new Source() {
            @Override public List<TubeTrack> seloCatalogue() throws Exception {
                SeloSource s = new SeloSource(app);
                List<TubeTrack> tracks = s.catalogue();
                // An empty catalogue with a recorded error is turned into an IOException carrying
                // that message, so seloRows shows a status row instead of an empty folder.
                if (tracks.isEmpty() && s.catalogueError() != null) throw new IOException(s.catalogueError());
                return tracks;
            }
            @Override public List<Subscriptions.Channel> subscriptions() {
                return Subscriptions.all(app);
            }
            @Override public List<TubeTrack> channelLatest(String channelId) throws Exception {
                return ChannelFeed.latest(channelId);
            }
            @Override public List<TubeTrack> recentHistory(int max) {
                return History.recent(app, max);
            }
            @Override public TubeTrack savedTrack(String trackId) {
                // With no store, no saved copy is ever found.
                return store == null ? null : store.find(trackId);
            }
            @Override public boolean isMainThread() {
                // Any RuntimeException from the looper lookup is treated as off the main thread,
                // so the caller goes ahead with a blocking load.
                try {
                    Looper main = Looper.getMainLooper();
                    return main != null && main.getThread() == Thread.currentThread();
                } catch (RuntimeException ignored) {
                    return false;
                }
            }
        };
    }

    static boolean isFeedFolder(String folderId) {
        return SELO.equals(folderId) || CHANNELS.equals(folderId) || RECENT.equals(folderId);
    }

    static boolean isStatusItem(String mediaId) {
        return mediaId != null && mediaId.startsWith(STATUS_PREFIX);
    }

    /**
     * Example: "car.status.car.channels" gives the folder "car.channels". If no reason is stored,
     * for example after that folder later loaded fine, the generic message is returned.
     */
    String statusExplanation(String mediaId) {
        if (!isStatusItem(mediaId)) return null;
        String folder = mediaId.substring(STATUS_PREFIX.length());
        String reason = lastStatusReasons.get(folder);
        return reason != null ? reason
            : "Could not load this folder right now. Check the connection and try again.";
    }

    /**
     * Normalise any discovered media into a car-playable audio track.
     * Video tracks are converted to their audio form; unavailable imports are dropped.
     */
    static TubeTrack toAudioTrack(TubeTrack t, Source source) {
        // Null tracks and unavailable imports are dropped.
        if (t == null || t.isUnavailableImport()) return null;
        boolean saved = t.localUri != null && !t.localUri.isEmpty();
        boolean http = t.page != null && t.page.startsWith("http");
        // A track needs either a local copy or an http page to be playable; anything else is
        // dropped.
        if (!saved && !http) return null;
        // Video tracks are converted with asVideo(false). The original's added time is copied
        // across so the channel sort keeps its order.
        TubeTrack a = t.video ? t.asVideo(false) : t;
        a.added = t.added;
        if (!http && saved) a.localUri = t.localUri;
        // A missing source name is derived from the page.
        if (a.source == null || a.source.isEmpty()) a.source = TubeTrack.sourceFor(a.page);
        if (source != null) {
            // A saved non-video copy with the same id takes precedence over the normalised track.
            TubeTrack persisted = source.savedTrack(a.id);
            if (persisted != null && !persisted.video) return persisted;
        }
        return a;
    }

    /** Resolve a car media id back to a track from saved tracks, Up Next, or a cached feed folder. */
    TubeTrack resolveTrack(String mediaId) {
        // Lookup order is the saved store, then UpNext, then the folder's cached or reloaded list.
        // Video entries from the first two are skipped.
        if (mediaId == null || mediaId.isEmpty() || isStatusItem(mediaId)) return null;
        String trackId = LibraryIndex.trackId(mediaId);
        if (trackId == null || trackId.isEmpty()) return null;
        TubeTrack saved = source != null ? source.savedTrack(trackId) : null;
        if (saved != null && !saved.video) return saved;
        TubeTrack up = UpNext.find(trackId);
        if (up != null && !up.video) return up;
        String folder = LibraryIndex.folderId(mediaId);
        if (isFeedFolder(folder)) {
            for (TubeTrack t : cachedOrLoadedTracks(folder)) {
                if (trackId.equals(t.id)) return t;
            }
        }
        return null;
    }

    /** Prefer the last browse result; otherwise reload the folder. */
    List<TubeTrack> cachedOrLoadedTracks(String folderId) {
        List<TubeTrack> cached = cachedTracks.get(folderId);
        // An empty cache is a miss. The reload goes through rows(), which may fetch over the
        // network. On the main thread the catalogue and channel folders return only a status row,
        // so the result is empty.
        if (cached != null && !cached.isEmpty()) return cached;
        List<Row> rows = rows(folderId);
        List<TubeTrack> out = new ArrayList<>();
        for (Row r : rows) {
            // Status rows have no track and are skipped.
            if (r.track != null) out.add(r.track);
        }
        return out;
    }

    List<Row> rows(String folderId) {
        if (SELO.equals(folderId)) return seloRows();
        if (CHANNELS.equals(folderId)) return channelRows();
        if (RECENT.equals(folderId)) return recentRows();
        // Unknown folder ids yield an empty list.
        return Collections.emptyList();
    }

    private List<Row> seloRows() {
        // Never fetch the Sélo catalogue on the main thread: show a cached catalogue,
        // else a one-row placeholder.
        if (source.isMainThread()) {
            List<TubeTrack> warm = cachedTracks.get(SELO);
            if (warm != null && !warm.isEmpty()) return toRows(SELO, warm);
            return singleFailure(SELO, "S\u00c9LO loading",
                "Opening S\u00c9LO off the main thread.");
        }
        try {
            List<TubeTrack> catalogue = source.seloCatalogue();
            if (catalogue == null || catalogue.isEmpty()) {
                // A genuinely empty catalogue is cached as empty and clears any old reason, so the
                // folder shows no items rather than a warning.
                cachedTracks.put(SELO, Collections.emptyList());
                lastStatusReasons.remove(SELO);
                return Collections.emptyList();
            }
            // Keeps the first track for each id in catalogue order.
            Map<String, TubeTrack> byId = new LinkedHashMap<>();
            for (TubeTrack t : catalogue) {
                TubeTrack a = toAudioTrack(t, source);
                if (a != null) byId.putIfAbsent(a.id, a);
            }
            List<TubeTrack> tracks = new ArrayList<>(byId.values());
            if (!tracks.isEmpty()) UpNext.register(tracks, tracks.size());
            // The cached list is unmodifiable because the same instance is handed out by
            // cachedOrLoadedTracks.
            cachedTracks.put(SELO, Collections.unmodifiableList(tracks));
            lastStatusReasons.remove(SELO);
            return toRows(SELO, tracks);
        } catch (Throwable e) {
            return singleFailure(SELO, "S\u00c9LO catalogue unavailable", BrowseFailure.forBrowse(e));
        }
    }

    private List<Row> channelRows() {
        // Same rule as Sélo: the subscription list and every channel fetch happen
        // off the main looper. The UI gets either a previously stored result or a marked status row.
        if (source.isMainThread()) {
            List<TubeTrack> warm = cachedTracks.get(CHANNELS);
            if (warm != null && !warm.isEmpty()) return toRows(CHANNELS, warm);
            return singleFailure(CHANNELS, "Channels loading",
                "Fetching channel uploads off the main thread.");
        }
        List<Subscriptions.Channel> channels;
        try {
            channels = source.subscriptions();
        } catch (Throwable e) {
            return singleFailure(CHANNELS, "Channels unavailable", BrowseFailure.forBrowse(e));
        }
        List<Subscriptions.Channel> real = new ArrayList<>();
        if (channels != null) {
            for (Subscriptions.Channel c : channels) {
                // Entries that are null, have no id, or use the id "selo" are skipped.
                if (c == null || c.id == null || c.id.isEmpty() || "selo".equals(c.id)) continue;
                real.add(c);
            }
        }
        if (real.isEmpty()) {
            cachedTracks.put(CHANNELS, Collections.emptyList());
            lastStatusReasons.remove(CHANNELS);
            return Collections.emptyList();
        }
        List<Future<List<TubeTrack>>> futures = new ArrayList<>(real.size());
        // Every fetch is submitted before any wait, so the channels load concurrently.
        for (Subscriptions.Channel c : real) {
            final String id = c.id;
            futures.add(CHANNEL_POOL.submit(() -> source.channelLatest(id)));
        }
        List<TubeTrack> collected = new ArrayList<>();
        Throwable first = null;
        int succeeded = 0;
        // One deadline is shared by all futures. With 6000 ms, if the first future takes 5000 ms,
        // the second gets only about 1000 ms more.
        long deadline = System.nanoTime()
            + TimeUnit.MILLISECONDS.toNanos(channelDeadlineMs);
        for (Future<List<TubeTrack>> future : futures) {
            try {
                List<TubeTrack> latest;
                // Futures that have already finished are read without waiting, even once the
                // deadline has passed.
                if (future.isDone()) {
                    latest = future.get(0, TimeUnit.NANOSECONDS);
                } else {
                    long remaining = deadline - System.nanoTime();
                    if (remaining <= 0) throw new TimeoutException("Channel feed timed out");
                    latest = future.get(remaining, TimeUnit.NANOSECONDS);
                }
                // A null result still counts as a success and adds nothing.
                succeeded++;
                if (latest == null) continue;
                // At most MAX_ITEMS tracks are taken from each channel, skipping nulls.
                int cap = Math.min(latest.size(), MAX_ITEMS);
                for (int i = 0; i < cap; i++) {
                    if (latest.get(i) != null) collected.add(latest.get(i));
                }
            } catch (Throwable e) {
                // A failed or timed-out fetch is cancelled with interruption. Only the first error
                // is kept for the message.
                future.cancel(true);
                if (first == null) first = e;
            }
        }
        // The failure row appears only when no channel succeeded. Partial failures just leave
        // those channels out.
        if (succeeded == 0 && first != null) {
            return singleFailure(CHANNELS, "Could not load channel uploads",
                BrowseFailure.forBrowse(first));
        }
        // Newest first by added time, before de-duplication keeps the first copy of each id.
        collected.sort((a, b) -> Long.compare(b.added, a.added));
        Map<String, TubeTrack> deduped = new LinkedHashMap<>();
        for (TubeTrack t : collected) {
            TubeTrack a = toAudioTrack(t, source);
            if (a == null) continue;
            deduped.putIfAbsent(a.id, a);
            // Stops once MAX_ITEMS unique playable tracks are collected.
            if (deduped.size() >= MAX_ITEMS) break;
        }
        List<TubeTrack> tracks = new ArrayList<>(deduped.values());
        if (!tracks.isEmpty()) UpNext.register(tracks, tracks.size());
        cachedTracks.put(CHANNELS, Collections.unmodifiableList(tracks));
        lastStatusReasons.remove(CHANNELS);
        return toRows(CHANNELS, tracks);
    }

    /**
     * Unlike the other two folders, this one has no main-thread check and always reads history
     * directly.
     */
    private List<Row> recentRows() {
        List<TubeTrack> recent;
        try {
            recent = source.recentHistory(MAX_ITEMS);
        } catch (Throwable e) {
            return singleFailure(RECENT, "Could not load recently played",
                BrowseFailure.forBrowse(e));
        }
        if (recent == null || recent.isEmpty()) {
            cachedTracks.put(RECENT, Collections.emptyList());
            lastStatusReasons.remove(RECENT);
            return Collections.emptyList();
        }
        Map<String, TubeTrack> deduped = new LinkedHashMap<>();
        for (TubeTrack t : recent) {
            TubeTrack a = toAudioTrack(t, source);
            if (a == null) continue;
            deduped.putIfAbsent(a.id, a);
            if (deduped.size() >= MAX_ITEMS) break;
        }
        List<TubeTrack> tracks = new ArrayList<>(deduped.values());
        if (!tracks.isEmpty()) UpNext.register(tracks, tracks.size());
        cachedTracks.put(RECENT, Collections.unmodifiableList(tracks));
        lastStatusReasons.remove(RECENT);
        return toRows(RECENT, tracks);
    }

    private List<Row> singleFailure(String folderId, String title, String explanation) {
        Row row = Row.statusRow(folderId, title, explanation);
        // The stored reason is the row's subtitle, so a defaulted explanation is stored in its
        // defaulted form.
        lastStatusReasons.put(folderId, row.subtitle);
        return List.of(row);
    }

    /**
     * Rows keep the order of the given track list.
     */
    private static List<Row> toRows(String folderId, List<TubeTrack> tracks) {
        List<Row> rows = new ArrayList<>(tracks.size());
        for (TubeTrack t : tracks) rows.add(Row.trackRow(folderId, t));
        return rows;
    }
}
