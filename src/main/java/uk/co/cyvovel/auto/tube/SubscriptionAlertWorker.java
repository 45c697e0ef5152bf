/*
 * Polls subscribed YouTube channels for new uploads in the background and posts one notification
 * per upload chosen. syncSchedule enqueues or cancels a unique periodic WorkManager request,
 * depending on the toggle and the subscription list, and seeds a baseline check time first. doWork
 * fetches feeds with ChannelFeed.byChannel and passes them to
 * UploadAlerts.selectNewUploadsByChannel, together with the stored global cursor, the per-channel
 * timestamps and the already-notified keys. It saves the returned state and only then posts
 * notifications. All of this state lives in one private SharedPreferences file, as a long, a JSON
 * object and a JSON array.
 */
package uk.co.cyvovel.auto.tube;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.cyvovel.auto.R;
import uk.co.cyvovel.auto.VideoActivity;

/** Background poll for new YouTube uploads on subscribed channels (notification-only). */
public final class SubscriptionAlertWorker extends Worker {
    /**
     * syncSchedule enqueues and cancels under this one name, so at most one periodic request
     * exists.
     */
    public static final String WORK_NAME = "pharoah_tube_subscription_alerts";
    private static final String PREFS = "pharoah_tube_sub_alerts";
    private static final String KEY_LAST_CHECK = "last_check_ms";
    private static final String KEY_CHANNEL_LAST_CHECK = "channel_last_check_ms";
    private static final String KEY_NOTIFIED = "notified_keys";
    /**
     * ensureChannel and the Notification builder must use the same id for posts to land in the
     * created channel.
     */
    private static final String UPLOADS_CHANNEL_ID = "pharoah_tube_new_uploads";

    public SubscriptionAlertWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    private static SharedPreferences alertPrefs(Context context) {
        // Using the application context makes every caller reach the same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Call once before the worker may run, without moving an already-persisted cursor. */
    public static void ensureBaseline(Context context, long nowMs) {
        SharedPreferences prefs = alertPrefs(context);
        // A stored value of 0 or less counts as missing; Math.max keeps the written value
        // positive, so nowMs 0 stores 1 and later calls leave it alone.
        if (prefs.getLong(KEY_LAST_CHECK, 0L) <= 0L) {
            prefs.edit().putLong(KEY_LAST_CHECK, Math.max(1L, nowMs)).apply();
        }
    }

    /** Reconcile periodic work with the toggle and current subscriptions. */
    public static void syncSchedule(Context context) {
        Context app = context.getApplicationContext();
        TubePrefs prefs = new TubePrefs(app);
        List<Subscriptions.Channel> subs = Subscriptions.all(app);
        boolean want = prefs.subscriptionNotifications()
                && !subs.isEmpty();
        // The channel is created even when the work is about to be cancelled.
        ensureChannel(app);
        WorkManager wm;
        // If WorkManager.getInstance throws, the method returns and the existing schedule is left
        // unchanged.
        try {
            wm = WorkManager.getInstance(app);
        } catch (RuntimeException ignored) {
            return;
        }
        if (!want) {
            wm.cancelUniqueWork(WORK_NAME);
            return;
        }
        // The baseline is written before enqueueing, so the first run already sees a positive
        // cursor.
        ensureBaseline(app, System.currentTimeMillis());
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(prefs.subscriptionNotificationsMobileData()
                        ? NetworkType.CONNECTED
                        : NetworkType.UNMETERED)
                .build();
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                SubscriptionAlertWorker.class, UploadAlerts.PERIOD_HOURS, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();
        // UPDATE modifies an existing request with this name instead of adding a second one.
        wm.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, req);
    }

    public static void ensureChannel(Context context) {
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                UPLOADS_CHANNEL_ID,
                "Subscribed channel uploads",
                NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("Alerts when a subscribed YouTube channel publishes a new video");
        // Creating a channel with an id that already exists does not make a duplicate.
        nm.createNotificationChannel(ch);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // The toggle is checked again at run time; when it is off, the run ends as a success
        // without fetching.
        if (!new TubePrefs(context).subscriptionNotifications()) return Result.success();
        List<Subscriptions.Channel> subs = Subscriptions.all(context);
        List<Subscriptions.Channel> youtubeSubs = new ArrayList<>();
        for (Subscriptions.Channel sub : subs) {
            if (sub == null || sub.id == null || sub.id.isEmpty()) continue;
            // The subscription with id "selo" is skipped, so only YouTube channels are fetched.
            if ("selo".equals(sub.id)) continue;
            youtubeSubs.add(sub);
        }
        if (youtubeSubs.isEmpty()) return Result.success();
        Map<String, List<TubeTrack>> byChannel =
                ChannelFeed.byChannel(youtubeSubs, Integer.MAX_VALUE);
        // When no channel feed comes back, the run retries with stored state untouched, so the
        // next attempt uses the same cursor.
        if (byChannel.isEmpty()) return Result.retry();
        // For example, three subscriptions with feeds for only two give false; this flag is passed
        // on to the selection.
        boolean complete = byChannel.size() >= youtubeSubs.size();

        SharedPreferences prefs = alertPrefs(context);
        UploadAlerts.Selection selection = UploadAlerts.selectNewUploadsByChannel(
                byChannel,
                prefs.getLong(KEY_LAST_CHECK, 0L),
                loadChannelTimestamps(prefs.getString(KEY_CHANNEL_LAST_CHECK, "{}")),
                loadKeys(prefs.getString(KEY_NOTIFIED, "[]")),
                System.currentTimeMillis(),
                complete);
        // State is saved before any early return below, so the advanced cursor and keys persist
        // even if nothing is posted.
        prefs.edit()
                .putLong(KEY_LAST_CHECK, selection.nextLastCheckMs)
                .putString(KEY_CHANNEL_LAST_CHECK, saveChannelTimestamps(selection.nextChannelLastCheckMs))
                .putString(KEY_NOTIFIED, new JSONArray(selection.updatedNotifiedKeys).toString())
                .apply();

        if (selection.notifyTracks.isEmpty()) return Result.success();
        // From API 33 on, posting needs the runtime POST_NOTIFICATIONS grant; without it the run
        // still succeeds.
        if (!canPostNotifications(context)) return Result.success();
        ensureChannel(context);
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return Result.success();
        for (TubeTrack track : selection.notifyTracks) postUploadNotification(context, nm, track);
        return Result.success();
    }

    private static boolean canPostNotifications(Context context) {
        if (Build.VERSION.SDK_INT < 33) return true;
        return context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    private static void postUploadNotification(
            Context context, NotificationManager nm, TubeTrack track) {
        // Masking to 28 bits keeps the hash non-negative, and the offset puts ids at 40000 or
        // above. The same video always maps to the same id, so a repeat replaces its notification
        // and reuses its PendingIntent request code.
        int id = (UploadAlerts.videoKey(track).hashCode() & 0x0fffffff) + 40_000;
        // The page URI becomes the Intent data, and the full track travels as JSON in the "track"
        // extra.
        Intent open = new Intent(context, VideoActivity.class)
                .setData(Uri.parse(track.page))
                .putExtra("track", track.json().toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(
                context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A missing or empty artist falls back to the generic headline.
        String headline = track.artist != null && !track.artist.isEmpty()
                ? track.artist : "Subscribed channel";
        Notification notification = new Notification.Builder(context, UPLOADS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notifications)
                .setContentTitle(headline)
                .setContentText(track.title)
                .setSubText("New upload")
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        nm.notify(id, notification);
    }

    /**
     * On malformed JSON, returns whatever keys were read before the failure; empty strings are
     * dropped.
     */
    private static List<String> loadKeys(String json) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json == null || json.isEmpty() ? "[]" : json);
            for (int i = 0; i < arr.length(); i++) {
                String key = arr.optString(i, "");
                if (!key.isEmpty()) out.add(key);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * optLong yields 0 for non-numeric values, and entries of 0 or less are dropped; unparsable
     * JSON gives an empty map.
     */
    private static Map<String, Long> loadChannelTimestamps(String json) {
        Map<String, Long> out = new LinkedHashMap<>();
        try {
            JSONObject obj = new JSONObject(json == null || json.isEmpty() ? "{}" : json);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                long at = obj.optLong(id, 0L);
                if (id != null && !id.isEmpty() && at > 0L) out.put(id, at);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Null or empty keys and non-positive times are dropped, the same filter loadChannelTimestamps
     * applies, and an entry whose put throws is skipped.
     */
    private static String saveChannelTimestamps(Map<String, Long> values) {
        JSONObject obj = new JSONObject();
        if (values != null) {
            for (Map.Entry<String, Long> entry : values.entrySet()) {
                try {
                    if (entry.getKey() != null && !entry.getKey().isEmpty()
                            && entry.getValue() != null && entry.getValue() > 0L)
                        obj.put(entry.getKey(), entry.getValue().longValue());
                } catch (Exception ignored) {
                }
            }
        }
        return obj.toString();
    }
}
