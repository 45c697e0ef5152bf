package uk.co.cyvovel.auto.radio;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One station: how to tune it and who broadcasts it. */
public final class Station {
    public final String name;
    public final String url;
    /** The broadcaster's family: BBC, Global, Bauer, Talk and sport, Independent. */
    public final String group;
    public final String codec;
    public final int bitrate;
    /** The directory's identifier: how a link that drifted is found again. */
    public final String uuid;
    /** The broadcaster's own logo, https only. */
    public final String favicon;
    public final String homepage;
    public final String id;

    public Station(String name, String url, String group, String codec, int bitrate,
                   String uuid, String favicon, String homepage) {
        // Station.list lets this exception through, so one bad entry fails the whole list.
        if (url == null || !url.startsWith("https://")) {
            // Only https streams are played.
            throw new IllegalArgumentException("Station streams must be https: " + name);
        }
        this.name = name;
        this.url = url;
        this.group = group;
        this.codec = codec == null ? "" : codec;
        this.bitrate = bitrate;
        this.uuid = uuid == null ? "" : uuid;
        // A logo address that is not https is treated as no logo at all.
        this.favicon = favicon == null || !favicon.startsWith("https://") ? "" : favicon;
        this.homepage = homepage == null ? "" : homepage;
        // The id depends only on the name. Renaming a station orphans its favourites, and names
        // that fold alike share an id.
        this.id = idFor(name);
    }

    public static String idFor(String name) {
        // Accents are folded away and other symbols become dashes.
        String folded = java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(java.util.Locale.ROOT);
        // "Café FM" becomes "radio.cafe-fm", and "  Radio 1! " becomes "radio.radio-1". A name
        // with no letters or digits gives "radio.".
        return "radio." + folded.replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    /** The media id used for the station in the favourites list. */
    public static String favouriteId(String stationId) {
        // Drops the first six characters without checking them, so the id must start with
        // "radio.". Shorter ids throw.
        return "radiofav." + stationId.substring("radio.".length());
    }

    /**
     * The inverse of favouriteId. Any other id, and null, comes back unchanged.
     */
    public static String canonical(String mediaId) {
        if (mediaId != null && mediaId.startsWith("radiofav.")) {
            return "radio." + mediaId.substring("radiofav.".length());
        }
        return mediaId;
    }

    /**
     * Missing keys read as "" or 0, so an entry without a url fails the https rule.
     */
    public static Station fromJson(JSONObject json) {
        return new Station(json.optString("name"), json.optString("url"),
                json.optString("group"), json.optString("codec"), json.optInt("bitrate"),
                json.optString("uuid"), json.optString("favicon"), json.optString("homepage"));
    }

    /**
     * Round-trips through fromJson. The id is left out because it is recomputed from the name.
     */
    public JSONObject json() {
        try {
            return new JSONObject().put("name", name).put("url", url).put("group", group)
                    .put("codec", codec).put("bitrate", bitrate).put("uuid", uuid)
                    .put("favicon", favicon).put("homepage", homepage);
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Parses a station list. A malformed entry raises the same safety rule here. */
    public static List<Station> list(String json) {
        List<Station> result = new java.util.ArrayList<Station>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                result.add(fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException exception) {
            // Parse errors surface as IllegalArgumentException. No partial list is ever returned.
            throw new IllegalArgumentException("Bad station list", exception);
        }
        return result;
    }
}
