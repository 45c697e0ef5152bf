package uk.co.cyvovel.auto.media;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;

/**
 * Holds the chunks of a stream we have already played on disk, capped at 256 MB and evicting the
 * least recently used data first.
 */
public final class MediaCache {

  /**
   * 256 × 1024 × 1024 = 268,435,456 bytes.
   */
  private static final long MAX_CACHE_BYTES = 256L * 1024L * 1024L;

  private static volatile SimpleCache instance;

  /**
   * Synchronized so only one SimpleCache is ever made. Media3 refuses a second instance on the
   * same folder.
   */
  public static synchronized SimpleCache get(Context context) {
    if (instance == null) {
      // The application context is used so the cache never holds an activity.
      File directory = new File(context.getApplicationContext().getCacheDir(), "media_cache");
      instance =
          new SimpleCache(
              directory,
              new LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES),
              new StandaloneDatabaseProvider(context.getApplicationContext()));
    }
    return instance;
  }

  private MediaCache() {}
}
