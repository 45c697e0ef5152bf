/*
 * Keeps this app's saved tracks as one JSON array in private shared preferences and merges them
 * with the tracks a paired peer app returns through its library content provider. Reads go through
 * index(), which caches a LibraryIndex for 1.5 seconds and the peer list for 12 seconds. Every
 * local write ends in changed(), which expires both caches and runs the registered listener.
 * Writes for a track owned by an installed peer go first to that peer's provider through call(),
 * and the track is adopted and stored locally when that call gives null. Download state for own
 * tracks is recomputed from DownloadManager on each read of the stored list, not taken from what
 * was stored.
 */
package uk.co.cyvovel.auto.tube;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.media3.common.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;

/** Small local history for kept online tracks, with provider ownership and download-state recovery. */
public final class TubeStore {
    public static final String AUTO_PACKAGE = "uk.co.cyvovel.auto";
    public static final String TUBE_PACKAGE = "uk.co.cyvovel.tube";

    /**
     * Guards every read-modify-write of the preferences array and the index rebuild, so two
     * concurrent saves cannot each read the old list and overwrite the other's change.
     */
    private static final Object LOCK = new Object();
    private static final long FRESH_NS = TimeUnit.MILLISECONDS.toNanos(1_500);
    // Peer library reads are cached for longer than the own store.
    private static final long SHARED_FRESH_NS = TimeUnit.SECONDS.toNanos(12);
    // How long a caller waits for the peer read before falling back to the
    // last shared result.
    private static final long SHARED_BUDGET_MS = 2_500;
    /**
     * Setting cachedAt or sharedAt to 0 is how the code forces the next index() or shared() call
     * to read again.
     */
    private static volatile LibraryIndex cached;
    private static volatile long cachedAt;
    private static volatile List<TubeTrack> sharedCache = Collections.emptyList();
    private static volatile long sharedAt;
    /**
     * A single daemon thread, so the follow-up task queued in shared() runs only after the read
     * queued before it has returned, and the thread does not keep the process alive.
     */
    private static final ExecutorService sharedFetcher = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "tube-shared-library");
        thread.setDaemon(true);
        return thread;
    });
    // One shared-library read at a time; concurrent callers wait on the same
    // future instead of starting another read.
    private static volatile Future<List<TubeTrack>> sharedInFlight;
    private static volatile Runnable changeListener;

    private final Context context;

    public static void setChangeListener(Runnable listener) { changeListener = listener; }
    /**
     * Expires only the own index; unlike changed(), the shared list stays cached and no listener
     * runs.
     */
    public static void invalidate() { cachedAt = 0; }
    /**
     * Called after any write, local or remote, so the next index() rebuilds and the peer list is
     * read again instead of serving its 12-second copy.
     */
    private static void changed() {
        cachedAt = 0;
        sharedAt = 0;
        Runnable listener = changeListener;
        if (listener != null) listener.run();
    }

    /**
     * Keeps the application context, which lives as long as the process, rather than whatever
     * context the caller passed.
     */
    public TubeStore(Context context) { this.context = context.getApplicationContext(); }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("pharoah_tube_library", Context.MODE_PRIVATE);
    }

    /** Own tracks plus the peer's shared tracks, cached briefly. */
    public LibraryIndex index() {
        LibraryIndex index = cached;
        // Lock-free fast path; the same check is repeated under LOCK so only one thread rebuilds.
        // For example, calls 1 s apart share one index, while a call 2 s later rebuilds it.
        if (index != null && System.nanoTime() - cachedAt < FRESH_NS) return index;
        synchronized (LOCK) {
            index = cached;
            if (index != null && System.nanoTime() - cachedAt < FRESH_NS) return index;
            // shared() may wait up to SHARED_BUDGET_MS here while LOCK is held, so other readers
            // and writers wait with it.
            index = new LibraryIndex(readOwn(), shared());
            cached = index;
            cachedAt = System.nanoTime();
            return index;
        }
    }

    public List<TubeTrack> own() {
        synchronized (LOCK) { return readOwn(); }
    }

    private List<TubeTrack> readOwn() {
        List<TubeTrack> out = new ArrayList<>();
        try {
            // A missing key parses as an empty array; a malformed array yields no tracks, and a
            // bad element stops the loop while keeping the tracks read before it. Owner is always
            // overwritten with this package, whatever was stored.
            JSONArray array = new JSONArray(prefs().getString("tracks", "[]"));
            for (int index = 0; index < array.length(); index++) {
                TubeTrack track = new TubeTrack(array.getJSONObject(index));
                track.owner = context.getPackageName();
                out.add(track);
            }
        } catch (JSONException ignored) { }
        // Runs on every read, so localUri and downloadState reflect the current DownloadManager
        // rows rather than the stored values.
        refreshAll(out);
        return out;
    }

    /** Resolves each own track's playable content URI and current download state. */
    private void refreshAll(List<TubeTrack> tracks) {
        // First pass: imported tracks get this app's provider track URI and skip the download
        // lookup; only downloads enqueued by this package are collected for one batched query.
        List<Long> ids = new ArrayList<>();
        for (TubeTrack track : tracks) {
            if (!track.importUri.isEmpty()) {
                track.localUri = "content://" + context.getPackageName() + ".library/track/" + track.id;
                continue;
            }
            if (track.downloadId > 0 && context.getPackageName().equals(track.downloadOwner)) ids.add(track.downloadId);
        }
        // No query at all when no track has an own download.
        if (ids.isEmpty()) return;
        Map<Long, Integer> states = new HashMap<>();
        // Stays false when the query throws or returns a null cursor; the second pass then marks
        // every candidate "Download unavailable" rather than "Download removed".
        boolean complete = false;
        long[] queryIds = new long[ids.size()];
        for (int i = 0; i < queryIds.length; i++) queryIds[i] = ids.get(i);
        try (Cursor cursor = manager().query(new DownloadManager.Query().setFilterById(queryIds))) {
            if (cursor != null) {
                int idColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
                int statusColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                while (cursor.moveToNext()) states.put(cursor.getLong(idColumn), cursor.getInt(statusColumn));
                complete = true;
            }
        } catch (RuntimeException ignored) { }
        // Uses the same filter as the first pass, so only the tracks whose ids were queried are
        // changed.
        for (TubeTrack track : tracks) {
            if (!track.importUri.isEmpty() || track.downloadId <= 0 || !context.getPackageName().equals(track.downloadOwner)) continue;
            if (!complete) { track.localUri = ""; track.downloadState = "Download unavailable"; continue; }
            Integer state = states.get(track.downloadId);
            // An id the query did not return means the row no longer exists in DownloadManager.
            if (state == null) { track.localUri = ""; track.downloadState = "Download removed"; }
            else if (state == DownloadManager.STATUS_SUCCESSFUL) {
                track.localUri = "content://" + context.getPackageName() + ".library/download/" + track.downloadId;
                track.downloadState = "Offline";
            } else {
                track.localUri = "";
                // Any status other than successful, failed or running, such as pending or paused,
                // is shown as "Waiting".
                track.downloadState = state == DownloadManager.STATUS_FAILED ? "Download failed — retry"
                        : state == DownloadManager.STATUS_RUNNING ? "Downloading" : "Waiting";
            }
        }
    }

    /** Tracks shared by the peer app, or an empty list when there is no peer. */
    private List<TubeTrack> shared() {
        // Without a peer the cache and in-flight read are left untouched.
        if (LibraryPeers.peerOf(context.getPackageName()) == null) return Collections.emptyList();
        // Within 12 seconds of the last completed read the cached list is returned, even when it
        // is empty because that read failed.
        if (System.nanoTime() - sharedAt < SHARED_FRESH_NS) return sharedCache;
        Future<List<TubeTrack>> inFlight = sharedInFlight;
        // A new read starts only when none exists or the last one has finished; concurrent callers
        // otherwise wait on the same future.
        if (inFlight == null || inFlight.isDone()) {
            Future<List<TubeTrack>> fresh = sharedFetcher.submit(this::fetchShared);
            sharedInFlight = fresh;
            // Once the read finishes, drop the cached index and notify the
            // listener, even if the first caller already gave up waiting.
            sharedFetcher.execute(() -> {
                // fetchShared catches its own exceptions, so this returns early only on
                // cancellation or an unexpected failure; the listener runs only if an index had
                // been built since the last expiry.
                try { fresh.get(); } catch (Exception ignored) { return; }
                if (cachedAt != 0) {
                    cachedAt = 0;
                    Runnable listener = changeListener;
                    if (listener != null) listener.run();
                }
            });
            inFlight = fresh;
        }
        // Waits at most 2.5 s; on timeout or failure the previous shared list is returned, which
        // is the empty list until the first read completes.
        try { return inFlight.get(SHARED_BUDGET_MS, TimeUnit.MILLISECONDS); }
        catch (TimeoutException ignored) { return sharedCache; }
        catch (Exception ignored) { return sharedCache; }
    }

    // One provider call returns the whole library as one JSON payload.
    private List<TubeTrack> fetchShared() {
        List<TubeTrack> out = new ArrayList<>();
        try {
            // Calls the peer's provider with method "library" and no argument; the owner field in
            // each returned track keeps the peer's value.
            Bundle reply = context.getContentResolver().call(
                    Uri.parse("content://" + LibraryPeers.peerOf(context.getPackageName()) + ".library"),
                    "library", null, null);
            if (reply != null) {
                JSONArray array = new JSONArray(reply.getString("tracks", "[]"));
                for (int index = 0; index < array.length(); index++) {
                    out.add(new TubeTrack(array.getJSONObject(index)));
                }
            }
        } catch (Exception e) {
            // The peer is missing or refused the call; the shared list stays empty.
            Log.i("TubeStore", "peer library unavailable: " + e.getClass().getSimpleName());
        }
        // Written even when the call failed, so a failure is cached as an empty or partial list
        // for SHARED_FRESH_NS.
        sharedCache = out;
        sharedAt = System.nanoTime();
        return out;
    }

    public List<TubeTrack> all() {
        return index().all();
    }

    public TubeTrack find(String id) {
        return index().find(id);
    }

    public Set<String> playlists() {
        return index().playlists();
    }

    public List<MediaItem> audio(String playlist) {
        List<MediaItem> out = new ArrayList<>();
        for (TubeTrack track : index().audio(playlist)) {
            // item(null) leaves the URI unset, and the media id is replaced with a
            // playlist-qualified browse id that trackId and folderId can split back apart.
            out.add(track.item(null).buildUpon()
                    .setMediaId(browseId(playlist, track.id)).build());
        }
        return out;
    }

    /**
     * A peer-owned track goes to its owner only if that package is installed; a non-null reply
     * counts as stored there, so only the caches are cleared and nothing is written locally.
     */
    public void save(TubeTrack track) {
        if (peerOwned(track)) {
            if (peerInstalled(track.owner)) {
                Bundle args = new Bundle();
                args.putString("track", track.json().toString());
                if (remoteCall(track, "save", args) != null) { changed(); return; }
            }
            // The owner is gone or refused the call: keep the track on this
            // device instead of losing it.
            track = LibraryPeers.adopt(track, context.getPackageName());
        }
        saveLocal(track);
    }

    /**
     * An own track with the same id is handed to restoreImport, and nothing is written when that
     * gives null; a new import leaves the lock before save(), which may call the peer.
     */
    public void importLocal(TubeTrack imported) {
        synchronized (LOCK) {
            for (TubeTrack existing : readOwn()) {
                if (!existing.id.equals(imported.id)) continue;
                TubeTrack restored = LibraryPeers.restoreImport(existing, imported);
                if (restored != null) saveFull(restored);
                return;
            }
        }
        save(imported);
    }

    /**
     * A new id is stored whole; an existing one keeps its stored metadata and download fields.
     */
    void saveLocal(TubeTrack keep) {
        synchronized (LOCK) {
            for (TubeTrack existing : readOwn()) {
                if (existing.id.equals(keep.id)) {
                    // Keep the stored metadata; only the favourite, liked and
                    // watch-later flags and the playlist change.
                    existing.favourite = keep.favourite;
                    existing.liked = keep.liked;
                    existing.watchLater = keep.watchLater;
                    existing.playlist = keep.playlist;
                    saveFull(existing);
                    return;
                }
            }
            saveFull(keep);
        }
    }

    /**
     * Removes any entry with the same id and inserts this one first, so the stored list runs from
     * most recently saved; reentrant, so callers already holding LOCK can use it.
     */
    private void saveFull(TubeTrack keep) {
        synchronized (LOCK) {
            keep.owner = context.getPackageName();
            List<TubeTrack> next = readOwn();
            next.removeIf(track -> track.id.equals(keep.id));
            next.add(0, keep);
            write(next);
        }
    }

    private boolean peerInstalled(String owner) {
        try {
            // Throws when the package is not found, which this method reports as not installed.
            context.getPackageManager().getPackageInfo(owner, 0);
            return true;
        } catch (Exception ignored) { return false; }
    }

    private boolean peerOwned(TubeTrack track) {
        return LibraryPeers.isPeerOwned(track.owner, context.getPackageName());
    }

    // Remote writes are only considered when the owning package is installed.
    private boolean remote(TubeTrack track) {
        // The installed-package set is built here so the decision in LibraryPeers can use only the
        // owner when that package is present.
        return LibraryPeers.remoteWritePossible(track.owner, context.getPackageName(),
                peerInstalled(track.owner) ? Set.of(track.owner) : Collections.emptySet());
    }

    private Bundle remoteCall(TubeTrack track, String method, Bundle args) {
        try {
            // The track id is passed as the call's argument; a provider returning null and a
            // thrown RuntimeException both give null, which callers treat as failure.
            return context.getContentResolver().call(
                    Uri.parse("content://" + track.owner + ".library"), method, track.id, args);
        } catch (RuntimeException e) {
            Log.w("TubeStore", "peer call " + method + " failed: " + e.getClass().getSimpleName());
            return null;
        }
    }

    public void remember(TubeTrack keep) {
        // Looks in the combined index, so a track already known from either app is left as it is
        // and its flags are not overwritten.
        if (find(keep.id) == null) save(keep);
    }

    private void write(List<TubeTrack> tracks) {
        JSONArray array = new JSONArray();
        for (TubeTrack track : tracks) array.put(track.json());
        // commit() writes synchronously, so a readOwn() later in the same locked section sees this
        // list.
        prefs().edit().putString("tracks", array.toString()).commit();
        changed();
    }

    public void forget(String id) {
        // find() searches own and peer tracks; when the id is unknown, or the owner does not
        // accept the call, the removal falls to the own list.
        TubeTrack track = find(id);
        if (track != null && remote(track)) {
            // Fall back to the local store when the owner cannot take the removal.
            if (remoteCall(track, "forget", null) != null) { changed(); return; }
        }
        forgetLocal(id);
    }

    void forgetLocal(String id) {
        synchronized (LOCK) {
            List<TubeTrack> next = readOwn();
            for (TubeTrack track : next) {
                // Own downloads only: a peer-written entry's download id
                // is a number in the peer's DownloadManager, and
                // cancelling that number here would delete this app's own
                // unrelated download.
                if (track.id.equals(id) && track.downloadId > 0 && context.getPackageName().equals(track.downloadOwner)) {
                    manager().remove(track.downloadId);
                }
            }
            // Removing an id that is not present still rewrites the list and fires changed().
            next.removeIf(track -> track.id.equals(id));
            write(next);
        }
    }

    public void cancelDownload(TubeTrack track) {
        // Never call the manager with an id minted by another package:
        // a peer-written entry carries the PEER's DownloadManager id,
        // and remove(id) here would delete this app's own unrelated
        // download that happens to share the number.
        if (track.downloadId > 0 && context.getPackageName().equals(track.downloadOwner)) {
            manager().remove(track.downloadId);
        }
        // Download fields are cleared and the track is stored through saveFull, which puts it in
        // this app's list with this package as owner.
        track.downloadId = 0;
        track.localUri = "";
        track.downloadState = "";
        saveFull(track);
    }

    private DownloadManager manager() {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Returns the DownloadManager id of the new or existing download, or the id from the peer's
     * reply.
     */
    public long download(TubeTrack track, String address) {
        synchronized (LOCK) {
            if (peerOwned(track)) {
                if (remote(track)) {
                    Bundle args = new Bundle();
                    args.putString("track", track.json().toString());
                    args.putString("link", address);
                    Bundle reply = remoteCall(track, "download", args);
                    // getLong gives 0 when the peer's reply has no "id" key.
                    if (reply != null) { changed(); return reply.getLong("id"); }
                }
                // The owner cannot take this download (uninstalled or
                // down): keep it on this device rather than losing it.
                track = LibraryPeers.adopt(track, context.getPackageName());
            }
            // The address is checked only on the local path, after any peer handoff.
            if (!TubePlayback.playable(context, address)) {
                throw new IllegalArgumentException("Unsupported download address");
            }
            TubeTrack saved = null;
            // The last stored entry with a matching id wins; when one exists it replaces the
            // caller's track so stored flags and playlist are kept.
            for (TubeTrack existing : readOwn()) if (existing.id.equals(track.id)) saved = existing;
            if (saved != null) {
                // Already offline, running or waiting: no new request is made and the existing id
                // is returned.
                if (!saved.localUri.isEmpty() || saved.downloadState.equals("Downloading") || saved.downloadState.equals("Waiting")) return saved.downloadId;
                track = saved;
            }
            // The file is named after the track id, so a later download of the same track targets
            // the same name in the app's external Downloads folder; metered networks are allowed
            // unless the wifi-only preference is on, and roaming is never allowed.
            String extension = track.video ? ".mp4" : ".mp3";
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(address))
                    .setTitle(track.title)
                    .setDescription("Pharoah Tube • " + (track.video ? "video" : "audio"))
                    .setMimeType(track.video ? "video/mp4" : "audio/mpeg")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                            track.id + extension)
                    .setAllowedOverMetered(!new TubePrefs(context).wifiOnly()).setAllowedOverRoaming(false);
            // An earlier own download, for example one marked "Download failed — retry", is
            // removed before the new request is enqueued.
            if (saved != null && saved.downloadId > 0 && context.getPackageName().equals(saved.downloadOwner)) manager().remove(saved.downloadId);
            track.downloadId = manager().enqueue(request);
            track.downloadOwner = context.getPackageName();
            // Provisional; the next read recomputes it from DownloadManager.
            track.downloadState = "Downloading";
            saveFull(track);
            return track.downloadId;
        }
    }

    public static String browseId(String playlist, String id) {
        return LibraryIndex.browseId(playlist, id);
    }
    public static String trackId(String mediaId) {
        return LibraryIndex.trackId(mediaId);
    }

    public static String folderId(String mediaId) {
        return LibraryIndex.folderId(mediaId);
    }

    /**
     * Serialises only this app's own tracks, with download state already refreshed by readOwn().
     */
    public String snapshot() {
        JSONArray array = new JSONArray();
        for (TubeTrack track : own()) array.put(track.json());
        return array.toString();
    }
}
