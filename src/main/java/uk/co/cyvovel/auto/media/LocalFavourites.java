package uk.co.cyvovel.auto.media;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** Stores favourites for the tracks on this phone, keyed by canonical track id. */
public final class LocalFavourites {

  private static final String PREF_NAME = "pharoah_local_favourites";
  private static final String KEY_FAVOURITES = "favourites";

  private LocalFavourites() {}

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
  }

  /** The stored local favourite ids, in canonical form. */
  public static List<String> all(Context context) {
    List<String> out = new ArrayList<>();
    try {
      // A missing key reads as "[]", giving an empty list. If the stored JSON is corrupt, the ids
      // read before the failure are kept and the rest dropped.
      JSONArray array = new JSONArray(prefs(context).getString(KEY_FAVOURITES, "[]"));
      for (int i = 0; i < array.length(); i++) out.add(array.getString(i));
    } catch (Exception ignored) {
    }
    return out;
  }

  public static boolean is(Context context, String mediaId) {
    return all(context).contains(canonical(mediaId));
  }

  /**
   * Pure: works on a copy, so the caller's list is never changed. A new favourite is appended at
   * the end.
   */
  public static List<String> toggled(List<String> current, String mediaId) {
    String id = canonical(mediaId);
    List<String> out = new ArrayList<>(current);
    if (out.contains(id)) out.remove(id);
    else out.add(id);
    return out;
  }

  /** Toggles a local favourite and returns the new state. */
  public static boolean toggle(Context context, String mediaId) {
    List<String> current = all(context);
    // The new state is worked out before writing. apply() writes asynchronously, so it is returned
    // directly rather than read back.
    boolean next = !current.contains(canonical(mediaId));
    List<String> updated = toggled(current, mediaId);
    prefs(context).edit().putString(KEY_FAVOURITES, new JSONArray(updated).toString()).apply();
    return next;
  }

  /** Strips the queue and "local." prefixes, leaving the bare track id. */
  public static String canonical(String mediaId) {
    if (mediaId == null) return "";
    if (mediaId.startsWith("localq.")) {
      String track = CarTree.localTrackId(mediaId);
      // 6 is the length of "local.". For example, "local.42" becomes "42".
      return track.startsWith("local.") ? track.substring(6) : track;
    }
    return mediaId.startsWith("local.") ? mediaId.substring(6) : mediaId;
  }
}
