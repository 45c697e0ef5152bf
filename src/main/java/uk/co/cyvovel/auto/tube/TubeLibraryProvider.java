/*
 * Exposes the Tube library to this app's own uid and to listed sibling packages whose signatures
 * match. call dispatches save, forget, download and library requests to a new TubeStore, and
 * openFile serves read-only media for an imported track or a finished download. query returns
 * null, and insert, delete and update throw. requireSibling runs before any work in both call and
 * openFile.
 */
package uk.co.cyvovel.auto.tube;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public final class TubeLibraryProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing to set up; each request builds its own TubeStore from the context.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        requireSibling();
        TubeStore store = new TubeStore(getContext());
        try {
            if ("save".equals(method)) {
                store.saveLocal(new TubeTrack(new JSONObject(extras.getString("track"))));
                return Bundle.EMPTY;
            }
            if ("forget".equals(method)) {
                store.forgetLocal(arg);
                return Bundle.EMPTY;
            }
            if ("download".equals(method)) {
                TubeTrack track = new TubeTrack(new JSONObject(extras.getString("track")));
                // The owner is stamped here, so the stored track names this package whatever the
                // caller sent.
                track.owner = getContext().getPackageName();
                Bundle result = new Bundle();
                result.putLong("id", store.download(track, extras.getString("link")));
                return result;
            }
        } catch (JSONException malformed) {
            throw new IllegalArgumentException("Invalid track");
        }
        if (!"library".equals(method)) throw new IllegalArgumentException("Unknown method");
        Bundle result = new Bundle();
        result.putString("tracks", new TubeStore(getContext()).snapshot());
        return result;
    }

    /**
     * Passes at once for this app's own uid. Otherwise, any package reported for the caller's uid
     * must be one of the two listed names, and that uid's signatures must match this app's, or a
     * SecurityException is thrown.
     */
    private void requireSibling() {
        Context context = getContext();
        int caller = Binder.getCallingUid();
        if (caller == android.os.Process.myUid()) return;
        String[] names = context.getPackageManager().getPackagesForUid(caller);
        boolean trusted = false;
        if (names != null) for (String name : names) {
            trusted = trusted || "uk.co.cyvovel.tube".equals(name)
                    || "uk.co.cyvovel.auto".equals(name);
        }
        if (!trusted
                || context.getPackageManager().checkSignatures(caller,
                        android.os.Process.myUid()) != PackageManager.SIGNATURE_MATCH) {
            throw new SecurityException("Private Tube library");
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        requireSibling();
        // Only mode "r" and a path of exactly two segments, track/<id> or download/<queue id>, are
        // served.
        if (!"r".equals(mode) || uri.getPathSegments().size() != 2)
            throw new FileNotFoundException("Read-only media");
        if ("track".equals(uri.getPathSegments().get(0))) {
            // Returns a descriptor for the first own track with this id and a non-empty importUri,
            // opened through this app's ContentResolver.
            for (TubeTrack track : new TubeStore(getContext()).own())
                if (track.id.equals(uri.getLastPathSegment()) && !track.importUri.isEmpty())
                    return getContext().getContentResolver().openFileDescriptor(
                            Uri.parse(track.importUri), "r");
            throw new FileNotFoundException("No imported media");
        }
        if (!"download".equals(uri.getPathSegments().get(0)))
            throw new FileNotFoundException("Unknown media path");
        long queueId;
        try {
            queueId = Long.parseLong(uri.getLastPathSegment());
        } catch (Exception invalid) {
            throw new FileNotFoundException("Invalid media ID");
        }
        // A download is served only when the queue id matches, this package is the recorded
        // downloadOwner and a local copy exists. A path such as download/abc already fails the
        // parse above.
        for (TubeTrack track : new TubeStore(getContext()).own())
            if (track.downloadId == queueId
                    && getContext().getPackageName().equals(track.downloadOwner)
                    && !track.localUri.isEmpty())
                return ((DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE))
                        .openDownloadedFile(queueId);
        throw new FileNotFoundException("No saved media");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the same generic binary type.
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        throw new UnsupportedOperationException();
    }
}
