/*
 * Queries the device's MediaStore for audio with a positive duration, up to 5000 rows ordered by
 * title ignoring case, and turns each row into a playable MediaItem with id "local." plus the row
 * id, its album id and grouping artist kept in extras. tracks keeps that list in a static cache
 * reused for 20 seconds. albums, artists, albumTracks, artistTracks and matching all filter or
 * group the list tracks returns rather than querying again. Nothing is read until the permission
 * from permission() has been granted.
 */
package uk.co.cyvovel.auto.media;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Reads the audio files already on this phone and serves them as media items, played straight off
 * the device.
 */
public final class LocalLibrary {

  /** Extras key for the album a track belongs to. */
  public static final String EXTRA_ALBUM_ID = "pharoah.albumId";

  /** Extras key for the artist name used for grouping. */
  public static final String EXTRA_ARTIST = "pharoah.artist";

  /**
   * The freshness window is measured with System.nanoTime, so changes to the wall clock do not
   * affect it.
   */
  private static final long FRESH_NS = TimeUnit.SECONDS.toNanos(20);
  /**
   * Serialises refreshes, so callers that find the cache stale at the same moment run a single
   * query between them.
   */
  private static final Object LOCK = new Object();
  /** Last query result; a refresh builds a new list and publishes it in one volatile write. */
  private static volatile List<MediaItem> cache = Collections.emptyList();

  /**
   * The nanoTime reading taken when cache was last published; invalidate sets it to zero.
   */
  private static volatile long cacheAt;

  /** The storage permission the library needs, which differs by Android version. */
  public static String permission() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? Manifest.permission.READ_MEDIA_AUDIO
        : Manifest.permission.READ_EXTERNAL_STORAGE;
  }

  public static boolean allowed(Context context) {
    return context.checkSelfPermission(permission()) == PackageManager.PERMISSION_GRANTED;
  }

  /** Forces the next read to query the device again. */
  public static void invalidate() {
    cacheAt = 0L;
  }

  /** Every audio file on the device, alphabetical; empty until there is permission. */
  public static List<MediaItem> tracks(Context context) {
    if (!allowed(context)) return Collections.emptyList();
    List<MediaItem> snapshot = cache;
    // An empty list is never treated as fresh, so a phone with no audio queries again on every
    // call.
    if (!snapshot.isEmpty() && System.nanoTime() - cacheAt < FRESH_NS) return snapshot;
    synchronized (LOCK) {
      snapshot = cache;
      // Checked again under the lock because another thread may have refreshed while this one
      // waited.
      if (!snapshot.isEmpty() && System.nanoTime() - cacheAt < FRESH_NS) return snapshot;
      // The query runs while the lock is held, so other refreshing callers block until it
      // finishes.
      List<MediaItem> tracks = query(context);
      cache = tracks;
      cacheAt = System.nanoTime();
      return tracks;
    }
  }

  private static List<MediaItem> query(Context context) {
    List<MediaItem> out = new ArrayList<>();
    String[] columns = {
      MediaStore.Audio.Media._ID,
      MediaStore.Audio.Media.TITLE,
      MediaStore.Audio.Media.ARTIST,
      MediaStore.Audio.Media.DURATION,
      MediaStore.Audio.Media.ALBUM,
      MediaStore.Audio.Media.ALBUM_ID,
      MediaStore.Audio.Media.TRACK
    };
    String where = MediaStore.Audio.Media.DURATION + ">0";
    String order = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC";
    try (Cursor cursor = context.getContentResolver().query(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, where, null, order)) {
      if (cursor == null) return out;
      // Rows past the first 5000 are dropped.
      while (cursor.moveToNext() && out.size() < 5000) {
        long id = cursor.getLong(0);
        long albumId = cursor.getLong(5);
        long duration = cursor.getLong(3);
        String title = cursor.getString(1);
        String artist = cursor.getString(2);
        String album = cursor.getString(4);
        // Tracks with no artist, or MediaStore's unknown marker, are grouped under "On this phone"
        // in both the extras and the displayed artist.
        boolean unknownArtist = artist == null || artist.equals(MediaStore.UNKNOWN_STRING);
        Bundle extras = new Bundle();
        extras.putLong(EXTRA_ALBUM_ID, albumId);
        extras.putString(EXTRA_ARTIST, unknownArtist ? "On this phone" : artist);
        MediaMetadata.Builder metadata =
            new MediaMetadata.Builder()
                .setTitle(title != null ? title : "Audio " + id)
                .setArtist(unknownArtist ? "On this phone" : artist)
                .setAlbumTitle(album == null || album.equals(MediaStore.UNKNOWN_STRING) ? null : album)
                .setDurationMs(duration > 0 ? duration : null)
                .setArtworkUri(albumId > 0
                    ? ArtProvider.albumArt(context, albumId)
                    : ArtProvider.trackArt(context, id))
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                .setExtras(extras);
        // MediaStore packs the disc into the thousands of TRACK, so 2005 gives track 5; a null or
        // zero value leaves the track number unset.
        int number = cursor.isNull(6) ? 0 : cursor.getInt(6) % 1000;
        if (number > 0) metadata.setTrackNumber(number);
        out.add(new MediaItem.Builder()
            .setMediaId("local." + id)
            .setUri(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id))
            .setMediaMetadata(metadata.build())
            .build());
      }
    } catch (SecurityException ignored) {
      // Permission was withdrawn; keep whatever was read so far.
    }
    return out;
  }

  /** The albums on the device, each with how many of its tracks are there. */
  public static List<Album> albums(Context context) {
    Map<Long, String> names = new LinkedHashMap<>();
    Map<Long, String> artists = new LinkedHashMap<>();
    Map<Long, Integer> counts = new LinkedHashMap<>();
    for (MediaItem item : tracks(context)) {
      long id = albumId(item);
      // Tracks without a positive album id or an album title are left out; the first such track in
      // title order fixes the album's name and artist.
      if (id <= 0 || item.mediaMetadata.albumTitle == null) continue;
      counts.merge(id, 1, Integer::sum);
      if (!names.containsKey(id)) {
        names.put(id, String.valueOf(item.mediaMetadata.albumTitle));
        artists.put(id, artist(item));
      }
    }
    List<Album> out = new ArrayList<>();
    for (long id : names.keySet()) {
      out.add(new Album(id, names.get(id), artists.get(id), counts.get(id)));
    }
    out.sort((a, b) -> a.title.compareToIgnoreCase(b.title));
    return out;
  }

  /** The artists with something saved here, alphabetical. */
  public static List<String> artists(Context context) {
    // The case-insensitive map merges "Abba" and "ABBA", keeping whichever spelling appears first
    // in title order.
    TreeMap<String, String> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    for (MediaItem item : tracks(context)) {
      String name = artist(item);
      out.putIfAbsent(name, name);
    }
    return new ArrayList<>(out.values());
  }

  /** One album's tracks, in track-number order. */
  public static List<MediaItem> albumTracks(Context context, long albumId) {
    List<MediaItem> out = new ArrayList<>();
    for (MediaItem item : tracks(context)) {
      if (albumId(item) == albumId) out.add(item);
    }
    // List.sort is stable, so tracks with no number count as 0 and come first, and equal numbers
    // keep their title order.
    out.sort((a, b) -> Integer.compare(
        a.mediaMetadata.trackNumber == null ? 0 : a.mediaMetadata.trackNumber,
        b.mediaMetadata.trackNumber == null ? 0 : b.mediaMetadata.trackNumber));
    return out;
  }

  /** Every local track by one artist, alphabetical. */
  public static List<MediaItem> artistTracks(Context context, String artist) {
    List<MediaItem> out = new ArrayList<>();
    for (MediaItem item : tracks(context)) {
      // Matches the grouping artist from the extras, ignoring case, so "On this phone" returns
      // every track with an unknown artist.
      if (artist(item).equalsIgnoreCase(artist)) out.add(item);
    }
    return out;
  }

  /** Tracks whose title, artist or album contains the text given. */
  public static List<MediaItem> matching(Context context, String query) {
    // The query must not be null; both sides are lowercased with Locale.ROOT so the match does not
    // depend on the phone's language.
    String needle = query.toLowerCase(Locale.ROOT);
    List<MediaItem> out = new ArrayList<>();
    for (MediaItem item : tracks(context)) {
      // Title, artist and album are joined with spaces, so a query can span the end of one field
      // and the start of the next.
      String haystack =
          (item.mediaMetadata.title + " " + item.mediaMetadata.artist + " "
                  + item.mediaMetadata.albumTitle)
              .toLowerCase(Locale.ROOT);
      if (haystack.contains(needle)) out.add(item);
    }
    return out;
  }

  public static long albumId(MediaItem item) {
    // Items built by query always carry extras; 0 comes back for other items or a missing key.
    if (item.mediaMetadata.extras == null) return 0L;
    return item.mediaMetadata.extras.getLong(EXTRA_ALBUM_ID, 0L);
  }

  public static String artist(MediaItem item) {
    String artist =
        item.mediaMetadata.extras == null ? null : item.mediaMetadata.extras.getString(EXTRA_ARTIST);
    // Uses the same fallback label query stores, so items without the extra group with unknown
    // artists.
    return artist != null ? artist : "On this phone";
  }

  /** An album, with the values a list row needs. */
  public static final class Album {
    public final long id;
    public final String title;
    public final String artist;
    public final int count;

    Album(long id, String title, String artist, int count) {
      this.id = id;
      this.title = title;
      this.artist = artist;
      this.count = count;
    }
  }
}
