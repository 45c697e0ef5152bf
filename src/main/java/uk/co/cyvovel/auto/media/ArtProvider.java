/*
 * Serves JPEG artwork for media-store albums and tracks and for remote https images, always
 * through read-only file descriptors. The static builders make URIs of the form
 * authority/kind/key, and openFile parses them back. openFile checks the caller first. It then
 * reuses a file in the car-art cache directory, or fills it through render or renderRemote. Both
 * renderers downscale a bitmap, trim the cache, write a .tmp file and rename it into place. Each
 * cache check and render runs while holding the class lock, so a request that waited on the lock
 * finds the file the earlier request wrote.
 */
package uk.co.cyvovel.auto.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;

public final class ArtProvider extends ContentProvider {
    /**
     * Target bound in pixels for the longer side of cached artwork; the decode paths first sample
     * down to at most twice this, then scale exactly.
     */
    private static final int MAX_PX = 512;
    /**
     * Cache size at which trim runs; trim then keeps the newest half, 200 files.
     */
    private static final int MAX_CACHED = 400;
    private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

    /**
     * The authority is the package name plus ".art", and the two path segments match the album
     * route in openFile; id is the media-store album id.
     */
    public static Uri albumArt(Context context, long id) {
        return Uri.parse("content://" + context.getPackageName() + ".art/album/" + id);
    }

    /**
     * Same shape as albumArt but routed to the track branch, where id is a media-store audio row
     * id.
     */
    public static Uri trackArt(Context context, long id) {
        return Uri.parse("content://" + context.getPackageName() + ".art/track/" + id);
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // No tabular data is offered; callers read artwork only through openFile.
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Builds an artwork URI for an external https artwork URL. The URL is base64url encoded into the last path segment.
     */
    public static Uri remote(Context context, String url) {
        // Unpadded base64url produces no '/', '+' or '=' characters, so the URL fits in one path
        // segment, and openFile's URL decoder accepts the missing padding.
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(url.getBytes(StandardCharsets.UTF_8));
        return Uri.parse("content://" + context.getPackageName() + ".art/remote/" + encoded);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Every route answers image/jpeg, because render and renderRemote both encode JPEG before
        // any file is opened.
        return "image/jpeg";
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // The caller check comes before any parsing, so a caller that is not permitted gets
        // SecurityException even for a malformed URI.
        enforceReader();
        // Only mode "r" is accepted, and the path must have exactly two segments such as album/42;
        // "rw" or album/42/x fail here.
        if (!"r".equals(mode) || uri.getPathSegments().size() != 2) {
            throw new FileNotFoundException("Read-only artwork");
        }
        String routeKind = uri.getPathSegments().get(0);
        String key = uri.getLastPathSegment();
        if (key == null) {
            throw new FileNotFoundException("Missing artwork segment");
        }
        File directory = new File(getContext().getCacheDir(), "car-art");
        File file;
        // Album and track keys must parse as a long. For example, "abc" or a value past
        // Long.MAX_VALUE throws NumberFormatException, which becomes FileNotFoundException.
        if ("album".equals(routeKind) || "track".equals(routeKind)) {
            long id;
            try {
                id = Long.parseLong(key);
            } catch (RuntimeException exception) {
                throw new FileNotFoundException("Invalid artwork id");
            }
            file = new File(directory, routeKind + "_" + id + ".jpg");
            // The lock covers both the existence check and the render, so two requests for the
            // same id cannot both write the file.
            synchronized (ArtProvider.class) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
                // A bounds-only decode is the cache test. A missing or undecodable file leaves the
                // width at zero or below, and that triggers a fresh render.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    render(routeKind, id, directory, file);
                }
            }
        } else if ("remote".equals(routeKind)) {
            // Remote https album art. The URL is decoded from base64url and
            // hashed for the cache file name.
            String url;
            try {
                url = new String(Base64.getUrlDecoder().decode(key), StandardCharsets.UTF_8);
            } catch (Exception exception) {
                throw new FileNotFoundException("Invalid base64 url");
            }
            // Only https URLs are fetched; any other scheme after decoding is rejected before any
            // network access.
            if (!url.startsWith("https://")) {
                throw new FileNotFoundException("Remote artwork must be https");
            }
            // The cache name uses the URL's hash, which keeps long URLs out of file names and
            // gives each URL a fixed name.
            file = new File(directory, "remote_" + sha1Hex(url) + ".jpg");
            synchronized (ArtProvider.class) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    renderRemote(url, directory, file);
                }
            }
        } else {
            throw new FileNotFoundException("Unknown artwork path");
        }
        // The descriptor opens the cache file just written or found; the caller never receives a
        // writable handle.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Requires that the caller is either this app, holds the framework media-control permission, or (API 28+) is a trusted media
     * controller.
     */
    private void enforceReader() {
        Context context = getContext();
        int uid = Binder.getCallingUid();
        int pid = Binder.getCallingPid();
        // The caller passes if it is this app's own uid or holds MEDIA_CONTENT_CONTROL for its pid
        // and uid.
        if (uid == android.os.Process.myUid()
                || context.checkPermission(android.Manifest.permission.MEDIA_CONTENT_CONTROL, pid, uid)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // On API 28 and later, each package sharing the calling uid is also checked with
        // isTrustedForMediaControl; the first match admits the caller, otherwise SecurityException
        // is thrown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            MediaSessionManager sessions = context.getSystemService(MediaSessionManager.class);
            String[] packages = context.getPackageManager().getPackagesForUid(uid);
            if (sessions != null && packages != null) {
                for (String packageName : packages) {
                    if (sessions.isTrustedForMediaControl(new MediaSessionManager.RemoteUserInfo(packageName, pid, uid))) {
                        return;
                    }
                }
            }
        }
        throw new SecurityException("Artwork is available only to trusted media controllers");
    }

    private void render(String routeKind, long id, File directory, File destination) throws FileNotFoundException {
        // Clearing the calling identity makes the media-store and retriever reads below run as
        // this app, not as the caller; the finally block restores it.
        final long token = Binder.clearCallingIdentity();
        try {
            Bitmap bitmap = null;
            // On API 29 and later, a track first tries the platform thumbnail at 512x512; any
            // failure falls through to the next source.
            if ("track".equals(routeKind) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    bitmap = getContext().getContentResolver().loadThumbnail(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), new Size(MAX_PX, MAX_PX), null);
                } catch (Exception ignored) {
                }
            }
            if (bitmap == null) {
                // The second source reads the album-art URI for albums, or the track's own content
                // URI, through decode.
                Uri artwork = "album".equals(routeKind) ? ALBUM_ART : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                bitmap = decode(ContentUris.withAppendedId(artwork, id));
            }
            if (bitmap == null) {
                if ("album".equals(routeKind)) {
                    // An album with no decodable art falls back to the embedded picture of its
                    // first matching track, so id is replaced by that track's id.
                    try (Cursor cursor = getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.ALBUM_ID + "=?",
                            new String[]{Long.toString(id)}, null)) {
                        if (cursor == null || !cursor.moveToFirst()) {
                            throw new FileNotFoundException("No album tracks");
                        }
                        id = cursor.getLong(0);
                    }
                }
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(getContext(), ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
                    byte[] embedded = retriever.getEmbeddedPicture();
                    if (embedded != null) {
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(embedded, 0, embedded.length, bounds);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        // The sample size doubles until both sides fit MAX_PX. For example,
                        // 1500x1500 goes 1500, 750, then 375 at size 4, which gives about 375 px
                        // with no further scaling.
                        while (bounds.outWidth / options.inSampleSize > MAX_PX || bounds.outHeight / options.inSampleSize > MAX_PX) {
                            options.inSampleSize *= 2;
                        }
                        bitmap = BitmapFactory.decodeByteArray(embedded, 0, embedded.length, options);
                    }
                } catch (RuntimeException ignored) {
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            }
            if (bitmap == null) {
                throw new FileNotFoundException("No artwork");
            }
            if (!directory.exists() && !directory.mkdirs()) {
                throw new FileNotFoundException("No cache");
            }
            // Trimming runs before the write, so the new file is never among those deleted.
            trim(directory);
            // Writing to a .tmp name and then renaming means the bounds check in openFile never
            // sees a partly written JPEG under the final name.
            File temporary = new File(directory, destination.getName() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 88, output)) {
                    throw new IOException("Artwork encode failed");
                }
            } catch (Exception exception) {
                temporary.delete();
                throw new FileNotFoundException("Artwork write failed");
            }
            // The bitmap is recycled only after a successful encode; the failure paths above throw
            // before reaching this line.
            bitmap.recycle();
            if (!temporary.renameTo(destination)) {
                temporary.delete();
                throw new FileNotFoundException("Artwork cache failed");
            }
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Download an external album-art URL into the cache directory, downscale to {@link #MAX_PX} px on the longest axis, and write a
     * cached JPEG. 6 s connect + 6 s read timeouts. Any download or decode failure throws {@link FileNotFoundException}.
     */
    private void renderRemote(String url, File directory, File destination) throws FileNotFoundException {
        final long token = Binder.clearCallingIdentity();
        try {
            Bitmap source = null;
            try {
                // Every failure inside this block, including a non-200 response, leaves source
                // null and ends in FileNotFoundException below.
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(6_000);
                connection.setReadTimeout(6_000);
                connection.setRequestProperty("User-Agent", "MediaAuto/1.4.0 (support@contact.example)");
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream input = connection.getInputStream()) {
                        // Responses over 2 MiB are discarded.
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // The read loop stops after the buffer first passes 2 MiB, so at most one
                        // extra 8 KiB chunk is held. The size check then drops the whole response,
                        // not a cut-off image.
                        byte[] buffer = new byte[8192]; int read;
                        while ((read = input.read(buffer)) > 0) {
                            if (bytes.size() > 2 * 1024 * 1024) break;
                            bytes.write(buffer, 0, read);
                        }
                        if (bytes.size() <= 2 * 1024 * 1024) {
                            byte[] raw = bytes.toByteArray();
                            BitmapFactory.Options bounds = new BitmapFactory.Options();
                            bounds.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
                            if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                                int sampleSize = 1;
                                while ((Math.max(bounds.outWidth / sampleSize, bounds.outHeight / sampleSize)) > 2 * MAX_PX) sampleSize *= 2;
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = sampleSize;
                                Bitmap decoded = BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
                                if (decoded != null) {
                                    if (decoded.getWidth() > MAX_PX || decoded.getHeight() > MAX_PX) {
                                        float scale = Math.min((float) MAX_PX / decoded.getWidth(), (float) MAX_PX / decoded.getHeight());
                                        int w = Math.max(1, Math.round(decoded.getWidth() * scale));
                                        int h = Math.max(1, Math.round(decoded.getHeight() * scale));
                                        source = Bitmap.createScaledBitmap(decoded, w, h, true);
                                        // createScaledBitmap can return the same object, so the
                                        // original is recycled only when a new bitmap was made.
                                        if (source != decoded) decoded.recycle();
                                    } else source = decoded;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            if (source == null) throw new FileNotFoundException("No artwork from remote");
            // The cache write mirrors render: make the directory, trim, write a .tmp file, then
            // rename onto the destination; each failure throws FileNotFoundException.
            if (!directory.exists() && !directory.mkdirs()) throw new FileNotFoundException("No cache");
            trim(directory);
            File temporary = new File(directory, destination.getName() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                if (!source.compress(Bitmap.CompressFormat.JPEG, 88, output)) throw new IOException("Artwork encode failed");
            } catch (Exception exception) { temporary.delete(); throw new FileNotFoundException("Artwork write failed"); }
            source.recycle();
            if (!temporary.renameTo(destination)) { temporary.delete(); throw new FileNotFoundException("Artwork cache failed"); }
        } finally { Binder.restoreCallingIdentity(token); }
    }

    private static String sha1Hex(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, so a SHA-1 name is always 40
            // characters.
            for (byte b : bytes) out.append(String.format("%02x", b));
            return out.toString();
        } catch (Exception e) {
            // If SHA-1 is unavailable, the string's hashCode in hex is used instead, which is
            // shorter and may collide between URLs.
            return Integer.toHexString(value.hashCode());
        }
    }

    @Nullable
    private Bitmap decode(Uri uri) {
        // The first stream is used up by the bounds-only decode, so a second stream is opened for
        // the real decode.
        try (InputStream probe = getContext().getContentResolver().openInputStream(uri)) {
            if (probe == null) {
                return null;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(probe, null, bounds);
            int sampleSize = 1;
            // If the bounds decode failed, the width stays at zero or below and this loop never
            // runs. The full decode then tries sample size 1 and returns null if it cannot decode.
            while (bounds.outWidth / sampleSize > 2 * MAX_PX || bounds.outHeight / sampleSize > 2 * MAX_PX) {
                sampleSize *= 2;
            }
            try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
                if (input == null) {
                    return null;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                Bitmap source = BitmapFactory.decodeStream(input, null, options);
                if (source == null) {
                    return null;
                }
                // Images already within MAX_PX on both sides are returned as decoded, without
                // scaling.
                if (source.getWidth() <= MAX_PX && source.getHeight() <= MAX_PX) {
                    return source;
                }
                // The smaller ratio keeps the aspect ratio, and the Math.max guard stops a side
                // from rounding to zero.
                float scale = Math.min((float) MAX_PX / source.getWidth(), (float) MAX_PX / source.getHeight());
                int width = Math.max(1, Math.round(source.getWidth() * scale));
                int height = Math.max(1, Math.round(source.getHeight() * scale));
                Bitmap resized = Bitmap.createScaledBitmap(source, width, height, true);
                if (resized != source) {
                    source.recycle();
                }
                return resized;
            }
        } catch (Exception ignored) {
            // Any open or decode error maps to null, so render moves on to its next artwork
            // source.
            return null;
        }
    }

    private static void trim(File directory) {
        File[] files = directory.listFiles();
        if (files == null || files.length < MAX_CACHED) {
            return;
        }
        // Sorting by last-modified time puts the oldest files first, so they are deleted first.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        // Deletion stops when MAX_CACHED / 2 files remain. For example, 430 files means the 230
        // oldest are deleted and 200 are kept; leftover .tmp files count like any others.
        for (int index = 0; index < files.length - MAX_CACHED / 2; index++) {
            files[index].delete();
        }
    }
}
