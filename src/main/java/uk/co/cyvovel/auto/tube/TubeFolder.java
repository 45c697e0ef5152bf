/*
 * Describes a playlist, album or channel and converts it to and from JSON through json and
 * fromJson. The constructor replaces nulls with defaults, so the fields it sets are never null;
 * channelId is the only mutable field.
 */
package uk.co.cyvovel.auto.tube;

import org.json.JSONException;
import org.json.JSONObject;

public final class TubeFolder {

    public static final String PLAYLIST = "playlist";
    public static final String ALBUM = "album";
    public static final String CHANNEL = "channel";

    public final String kind;
    public final String name;
    public final String url;
    public final String art;
    public final String subtitle;
    public final long count;
    /**
     * Not set by the constructor; fromJson and other callers assign it afterwards.
     */
    public String channelId = "";

    public TubeFolder(String kind, String name, String url, String art, String subtitle, long count) {
        this.kind = kind == null ? PLAYLIST : kind;
        this.name = name == null ? "" : name;
        this.url = url == null ? "" : url;
        this.art = art == null || !art.startsWith("https://") ? "" : art;
        this.subtitle = subtitle == null ? "" : subtitle;
        this.count = count;
    }

    public boolean isChannel() {
        return CHANNEL.equals(kind);
    }

    public JSONObject json() {
        try {
            return new JSONObject()
                    .put("kind", kind)
                    .put("name", name)
                    .put("url", url)
                    .put("art", art)
                    .put("subtitle", subtitle)
                    .put("count", count)
                    .put("channelId", channelId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * optString yields "" for a missing key, so a record without "kind" gets kind "" rather than
     * PLAYLIST and isChannel is false. A missing count reads as 0.
     */
    public static TubeFolder fromJson(JSONObject o) {
        TubeFolder folder = new TubeFolder(
                o.optString("kind"),
                o.optString("name"),
                o.optString("url"),
                o.optString("art"),
                o.optString("subtitle"),
                o.optLong("count"));
        folder.channelId = o.optString("channelId");
        return folder;
    }
}
