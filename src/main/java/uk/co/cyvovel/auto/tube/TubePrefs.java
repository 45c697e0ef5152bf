/*
 * Provides typed getters and setters over one private SharedPreferences file holding Tube
 * settings, the last play queue and a sleep deadline. Every setter uses apply, so the in-memory
 * value changes at once and the disk write happens in the background. Getters fall back to fixed
 * defaults when a key is absent, so renaming FILE or any key string makes earlier values read as
 * defaults.
 */
package uk.co.cyvovel.auto.tube;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class TubePrefs {

    public static final String FILE = "pharoah_tube_prefs";
    public static final String SPONSOR_BLOCK_KEY = "sponsor_block";
    private final SharedPreferences prefs;

    public TubePrefs(Context context) {
        // Uses the application context, so an instance kept for a long time doesn't hold on to the
        // caller's Activity.
        prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public void wifiOnly(boolean b) { prefs.edit().putBoolean("wifi_only", b).apply(); }
    public boolean wifiOnly() { return prefs.getBoolean("wifi_only", false); }
    public void haptics(boolean b) { prefs.edit().putBoolean("haptics", b).apply(); }
    /**
     * Haptics and autoplay default to on; wifiOnly, sponsorBlock and mobile-data alerts default to
     * off.
     */
    public boolean haptics() { return prefs.getBoolean("haptics", true); }
    public void autoplay(boolean b) { prefs.edit().putBoolean("autoplay", b).apply(); }
    public boolean autoplay() { return prefs.getBoolean("autoplay", true); }
    public float speed() { return prefs.getFloat("speed", 1f); }
    public void speed(float s) { prefs.edit().putFloat("speed", s).apply(); }
    public String sort() { return prefs.getString("sort", "recent"); }
    public void sort(String s) { prefs.edit().putString("sort", s).apply(); }
    public String kind() { return prefs.getString("kind", "all"); }
    public void kind(String k) { prefs.edit().putString("kind", k).apply(); }
    public String searchFilter() { return prefs.getString("pharoah_tube_search_filter", ""); }
    public void searchFilter(String s) { prefs.edit().putString("pharoah_tube_search_filter", s).apply(); }
    public void sponsorBlock(boolean b) { prefs.edit().putBoolean(SPONSOR_BLOCK_KEY, b).apply(); }
    public boolean sponsorBlock() { return prefs.getBoolean(SPONSOR_BLOCK_KEY, false); }
    public String videoQuality() {
        return prefs.getString("pharoah_tube_video_quality", "auto");
    }

    public void videoQuality(String quality) {
        prefs.edit().putString("pharoah_tube_video_quality", quality).apply();
    }

    /** The chosen rung; on a metered network VideoResolution.choose caps "auto" at 720p itself. */
    public String videoQualityFor(boolean metered) {
        return videoQuality();
    }

    /** A caption language tag, or "off" (the default). */
    public String captions() { return prefs.getString("pharoah_tube_captions", "off"); }
    /** Upload alerts are on by default: subscribing to a channel is the opt-in. */
    public boolean subscriptionNotifications() { return prefs.getBoolean("subscription_notifications", true); }
    public boolean subscriptionNotificationsMobileData() { return prefs.getBoolean("subscription_notifications_mobile_data", false); }

    /**
     * The three queue keys are written in one editor, so they are committed together.
     */
    public void rememberQueue(List<String> ids, int index, long position) {
        prefs.edit().putString("queue", new JSONArray(ids).toString())
                .putInt("queue_index", index).putLong("queue_position", position).apply();
    }

    public void forgetQueue() {
        prefs.edit().remove("queue").remove("queue_index").remove("queue_position").apply();
    }

    public List<String> lastQueue() {
        List<String> out = new ArrayList<>();
        try {
            // Returns an empty list when no queue is stored or the text isn't a JSON array; a
            // failure part-way returns the ids read so far.
            JSONArray json = new JSONArray(prefs.getString("queue", "[]"));
            for (int i = 0; i < json.length(); i++) out.add(json.getString(i));
        } catch (Exception ignored) {}
        return out;
    }

    public int lastIndex() { return prefs.getInt("queue_index", 0); }
    public long lastPosition() { return prefs.getLong("queue_position", 0); }

    /**
     * Updates the index and position only, leaving the stored id list as it is.
     */
    public void rememberPosition(int index, long position) {
        prefs.edit().putInt("queue_index", index).putLong("queue_position", position).apply();
    }

    public long sleepUntil() { return prefs.getLong("sleep_until", 0); }

    public void sleepUntil(long end) {
        SharedPreferences.Editor editor = prefs.edit();
        // Zero or a negative value clears the key, so sleepUntil() then reads back 0.
        if (end <= 0) editor.remove("sleep_until");
        else editor.putLong("sleep_until", end);
        editor.apply();
    }
}
