/*
 * Stores favourite station ids as a JSON array string under one key in private preferences. toggle
 * reads that list, flips one id through toggled, writes it back and notifies the single registered
 * listener. favourites matches the stored ids against a station list, keeping the order in which
 * they were added.
 */
package uk.co.cyvovel.auto.radio;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;

/** The driver's favourites, kept in the app's shared preferences. */
public final class RadioFavourites {
    public interface ChangeListener { void onChanged(); }

    /**
     * Only one listener is held; each setChangeListener call replaces it, and null stops
     * notifications.
     */
    private static volatile ChangeListener listener;

    private RadioFavourites() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("pharoah_radio", Context.MODE_PRIVATE);
    }

    public static List<String> all(Context context) {
        List<String> result = new java.util.ArrayList<String>();
        try {
            // The "[]" default makes a first run give an empty list.
            JSONArray array = new JSONArray(prefs(context).getString("favourites", "[]"));
            for (int i = 0; i < array.length(); i++) result.add(array.getString(i));
        } catch (Exception exception) {
            // An unreadable favourites list becomes an empty one.
        }
        return result;
    }

    public static boolean contains(Context context, String stationId) {
        return all(context).contains(Station.canonical(stationId));
    }

    public static boolean toggle(Context context, String stationId) {
        // The id is made canonical, so a favourites media id and a plain station id toggle the
        // same entry.
        List<String> favourites = toggled(all(context), Station.canonical(stationId));
        // apply updates the in-memory preferences at once, so an all call that follows already
        // sees the change.
        prefs(context).edit().putString("favourites", new JSONArray(favourites).toString()).apply();
        boolean added = favourites.contains(Station.canonical(stationId));
        ChangeListener callback = listener;
        if (callback != null) callback.onChanged();
        return added;
    }

    public static void setChangeListener(ChangeListener callback) {
        listener = callback;
    }

    /**
     * The favourited stations that are still in the directory, in the order
     * the driver added them.
     */
    public static List<Station> favourites(Context context, List<Station> directory) {
        List<String> ids = all(context);
        List<Station> result = new java.util.ArrayList<Station>();
        for (String id : ids) {
            // Ids with no matching station in the directory are skipped.
            for (Station station : directory) {
                if (station.id.equals(id)) { result.add(station); break; }
            }
        }
        return result;
    }

    /** Adds the station, or takes it out again if it is already a favourite. */
    public static List<String> toggled(List<String> favourites, String stationId) {
        List<String> result = new java.util.ArrayList<String>(favourites);
        // remove returns false when the id is absent, which adds it at the end: from [a, b],
        // toggling b gives [a], and toggling c gives [a, b, c].
        if (!result.remove(stationId)) result.add(stationId);
        return result;
    }
}
