/*
 * Loads the built-in station list from a raw resource once, then serves lookups by id and by group
 * from that cached copy. refreshUrl asks an online station directory, by the station's uuid, for a
 * current stream address and accepts only https answers.
 */
package uk.co.cyvovel.auto.radio;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.cyvovel.auto.R;

/**
 * The built-in stations, read once from a raw resource and cached.
 */
public final class RadioDirectory {
    /** The station groups, in display order. */
    public static final List<String> GROUPS = List.of(
            "BBC", "Global", "Bauer", "Talk and sport", "Independent");

    /**
     * Volatile so the unlocked first read in all sees a list that is fully built.
     */
    private static volatile List<Station> cached;

    private RadioDirectory() {}

    public static List<Station> all(Context context) {
        List<Station> existing = cached;
        if (existing != null) return existing;
        // Double-checked: only the first caller parses the resource, and later callers return at
        // the unlocked read.
        synchronized (RadioDirectory.class) {
            if (cached != null) return cached;
            try (InputStream in = context.getResources().openRawResource(R.raw.uk_dab_stations)) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                // Station.list throws on bad JSON or on any non-https stream, and the catch below
                // then empties the whole directory, not just that entry.
                cached = List.copyOf(Station.list(out.toString("UTF-8")));
            } catch (Exception exception) {
                // A missing or corrupt list leaves the directory empty.
                cached = Collections.emptyList();
            }
            return cached;
        }
    }

    public static Station find(Context context, String id) {
        // canonical turns a favourites id back into a plain station id, so both forms resolve; a
        // null id matches nothing and gives null.
        String stationId = Station.canonical(id);
        for (Station station : all(context)) {
            if (station.id.equals(stationId)) return station;
        }
        return null;
    }

    public static List<Station> inGroup(Context context, String group) {
        // A new mutable list on each call; the group match is exact and case-sensitive, so an
        // unknown group gives an empty list.
        java.util.ArrayList<Station> result = new java.util.ArrayList<Station>();
        for (Station station : all(context)) {
            if (station.group.equals(group)) result.add(station);
        }
        return result;
    }

    /** Directory lookup by the station's own identifier rather than by name. */
    static final String DIRECTORY = "https://all.api.radio-browser.info/json/stations/byuuid/";
    static final String USER_AGENT = "PharoahAuto/1.4.0 (contact@radio-app.example)";

    public static String refreshUrl(Station station) throws IOException {
        // Stations without a directory id cannot be refreshed.
        if (station.uuid.isEmpty()) throw new IOException("No directory id for " + station.name);
        HttpURLConnection connection = (HttpURLConnection) new URL(DIRECTORY + station.uuid).openConnection();
        // Connecting and reading each time out after 8 s.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        try (InputStream in = connection.getInputStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0 && out.size() < 65536) out.write(buffer, 0, read);
            JSONArray found = new JSONArray(out.toString("UTF-8"));
            if (found.length() == 0) throw new IOException("Station not in the directory");
            // An http address is upgraded; anything still not https is refused.
            String fresh = found.getJSONObject(0).optString("url_resolved", "")
                    .replaceFirst("^http://", "https://");
            if (!fresh.startsWith("https://")) throw new IOException("Directory address is not https");
            return fresh;
        } catch (JSONException exception) {
            // JSON errors are rethrown as IOException, so callers handle a single exception type.
            throw new IOException("Bad directory answer", exception);
        }
    }
}
