/*
 * Loads artwork into ImageViews off the main thread: into shows a cached bitmap at once or else a
 * solid fallback colour. If ArtSource.usable accepts the URL, into hands it to a three-thread pool
 * whose load decodes a downscaled bitmap, caches it and posts it back. The view's tag records the
 * URL it last asked for, so a late result for a reused view is dropped.
 */
package uk.co.cyvovel.auto.tube;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.co.cyvovel.auto.media.ArtProvider;

public final class Thumbs {

    private static final int MAX_SIDE = 768;
    /**
     * Shared by all views and threads; sizeOf counts each bitmap's bytes, so the 24 MiB bound
     * limits memory rather than the number of entries.
     */
    private static final LruCache<String, Bitmap> memory =
            new LruCache<String, Bitmap>(24 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    /**
     * Daemon threads, so loads still pending don't keep the process from exiting.
     */
    private static final ExecutorService pool = Executors.newFixedThreadPool(3,
            r -> {
                Thread t = new Thread(r, "tube-thumbs");
                t.setDaemon(true);
                return t;
            });

    private Thumbs() {}

    public static void into(final ImageView view, String raw, int fallback) {
        String url = raw == null ? "" : raw.trim();
        // Set before any early return, so a result posted later for an older URL fails the tag
        // check below.
        view.setTag(url);
        Bitmap hit = url.isEmpty() ? null : memory.get(url);
        if (hit != null) {
            view.setImageBitmap(hit);
            return;
        }
        view.setImageDrawable(new ColorDrawable(fallback));
        if (!ArtSource.usable(url)) return;
        Context app = view.getContext().getApplicationContext();
        pool.execute(() -> {
            Bitmap fresh = load(app, url);
            if (fresh == null) return;
            memory.put(url, fresh);
            view.post(() -> {
                // Runs on the UI thread; the bitmap stays cached even when the view has since
                // moved on to another URL.
                if (url.equals(view.getTag())) view.setImageBitmap(fresh);
            });
        });
    }

    private static Bitmap load(Context app, String url) {
        Uri source = "content".equals(ArtSource.kind(url))
                ? Uri.parse(url) : ArtProvider.remote(app, url);
        // The first pass reads only the dimensions. The file is opened again so the full decode
        // starts from a fresh descriptor, and inSampleSize comes from ArtSource.sampleSize given
        // the longer side and MAX_SIDE.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (ParcelFileDescriptor input = app.getContentResolver().openFileDescriptor(source, "r")) {
            if (input == null) return null;
            BitmapFactory.decodeFileDescriptor(input.getFileDescriptor(), null, bounds);
        } catch (Exception e) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = ArtSource.sampleSize(
                Math.max(bounds.outWidth, bounds.outHeight), MAX_SIDE);
        try (ParcelFileDescriptor input = app.getContentResolver().openFileDescriptor(source, "r")) {
            return input == null ? null :
                    BitmapFactory.decodeFileDescriptor(input.getFileDescriptor(), null, options);
        } catch (Exception e) {
            return null;
        }
    }
}
