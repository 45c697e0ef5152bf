package uk.co.cyvovel.auto.media;

import android.content.Context;

import androidx.media3.common.MediaItem;

import uk.co.cyvovel.auto.radio.RadioFavourites;
import uk.co.cyvovel.auto.tube.LibraryIndex;
import uk.co.cyvovel.auto.tube.TubeStore;
import uk.co.cyvovel.auto.tube.TubeTrack;

/**
 * Routes a hearted track to its kind's own source of truth — radio favourites, Pharoah Tube's saved
 * list, or the on-device one — chosen by the media id's prefix.
 */
public final class Favourites {

  /** The session command fired by a tapped heart. */
  public static final String ACTION_FAVOURITE = "uk.co.cyvovel.auto.FAVOURITE";

  private Favourites() {}

  /** Whether this item is currently hearted. */
  public static boolean is(Context context, MediaItem item, TubeStore tubeStore) {
    if (item == null || item.mediaId == null) return false;
    String id = item.mediaId;
    // The prefix picks the store. "radio" is tested first, then "tube", then "local". Ids with
    // none of these read as not hearted.
    if (id.startsWith("radio")) return RadioFavourites.contains(context, id);
    if (id.startsWith("tube")) {
      String trackId = LibraryIndex.trackId(id);
      // Without a store, or if the track isn't in it, a tube item reads as not hearted.
      if (tubeStore != null) {
        TubeTrack track = tubeStore.find(trackId);
        if (track != null && track.favourite) return true;
      }
      return false;
    }
    // "local" also matches "localq." queue ids. LocalFavourites.canonical reduces both forms to
    // the same key.
    if (id.startsWith("local")) return LocalFavourites.is(context, id);
    return false;
  }

  /** Toggles the heart and returns the new state. */
  public static boolean toggle(Context context, MediaItem item, TubeStore tubeStore) {
    if (item == null || item.mediaId == null) return false;
    String id = item.mediaId;
    if (id.startsWith("radio")) return RadioFavourites.toggle(context, id);
    if (id.startsWith("tube")) {
      String trackId = LibraryIndex.trackId(id);
      if (tubeStore != null) {
        TubeTrack track = tubeStore.find(trackId);
        if (track != null) {
          // The flag is flipped on the stored track and saved. An unknown tube track returns false
          // and nothing is written.
          track.favourite = !track.favourite;
          tubeStore.save(track);
          return track.favourite;
        }
      }
      return false;
    }
    if (id.startsWith("local")) return LocalFavourites.toggle(context, id);
    return false;
  }
}
