package uk.co.cyvovel.auto.tube;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The channels followed on this device, no account needed. */
public final class Subscriptions {
    private static final String PREFS = "pharoah_tube_subscriptions";
    private static final String KEY = "channels";

    private Subscriptions() {}

    public static final class Channel {
        public final String id;
        public final String name;
        public final String url;
        public final String avatar;

        public Channel(String id, String name, String url, String avatar) {
            this.id = id == null ? "" : id;
            this.name = name == null ? "" : name;
            this.url = url == null ? "" : url;
            this.avatar = avatar == null ? "" : avatar;
        }

        public static Channel of(TubeFolder folder) {
            return new Channel(folder.channelId, folder.name, folder.url, folder.art);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** In the order they were followed. Unreadable data gives what was read before it. */
    public static synchronized List<Channel> all(Context context) {
        List<Channel> out = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                out.add(new Channel(o.optString("id"), o.optString("name"), o.optString("url"), o.optString("avatar")));
            }
        } catch (JSONException ignored) { }
        return out;
    }

    public static boolean isSubscribed(Context context, String id) {
        for (Channel channel : all(context)) if (channel.id.equals(id)) return true;
        return false;
    }

    /** Follows the channel, or unfollows it when it is already followed; returns the new state. */
    public static synchronized boolean toggle(Context context, Channel channel) {
        List<Channel> channels = all(context);
        boolean removed = channels.removeIf(existing -> existing.id.equals(channel.id));
        if (!removed) channels.add(channel);
        JSONArray array = new JSONArray();
        try {
            for (Channel c : channels) {
                array.put(new JSONObject().put("id", c.id).put("name", c.name).put("url", c.url).put("avatar", c.avatar));
            }
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        prefs(context).edit().putString(KEY, array.toString()).apply();
        return !removed;
    }
}
