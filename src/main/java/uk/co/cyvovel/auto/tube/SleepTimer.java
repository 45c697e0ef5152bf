package uk.co.cyvovel.auto.tube;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Objects;

import uk.co.cyvovel.auto.media.PharoahAutoMediaService;

/**
 * Sleep timer. State is a deadline kept in TubePrefs, not an alarm, so it
 * survives the process dying. When the deadline passes, a main-looper
 * Handler pauses the media session.
 */
public final class SleepTimer {

    /**
     * Callbacks run on the main thread, whichever thread armed the timer.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Only one timer is ever pending; arming again replaces it.
     */
    private static Runnable pending;

    private SleepTimer() { }

    public static synchronized void arm(Context context, int minutes) {
        Context app = context.getApplicationContext();
        new TubePrefs(app).sleepUntil(
            System.currentTimeMillis() + minutes * 60_000L);
        schedule(app);
    }

    public static synchronized void cancel(Context context) {
        Context app = context.getApplicationContext();
        new TubePrefs(app).sleepUntil(0L);
        if (pending != null) {
            main.removeCallbacks(pending);
        }
        pending = null;
    }

    /** Re-schedules a deadline that is still stored. */
    public static synchronized void restore(Context context) {
        Context app = context.getApplicationContext();
        // A deadline that passed while the app was closed is not fired.
        if (new TubePrefs(app).sleepUntil() > System.currentTimeMillis()) {
            schedule(app);
        }
    }

    public static synchronized boolean armed(Context context) {
        return remainingMs(context) > 0;
    }

    /** Time left on the stored deadline, or 0 when none is set. */
    public static synchronized long remainingMs(Context context) {
        long deadline = new TubePrefs(context.getApplicationContext())
            .sleepUntil();
        // A passed deadline reads as 0 left even before fire() clears it.
        return deadline > 0 ? Math.max(0L, deadline - System.currentTimeMillis()) : 0L;
    }

    private static void schedule(Context context) {
        if (pending != null) {
            main.removeCallbacks(pending);
        }
        long delay = new TubePrefs(context).sleepUntil() - System.currentTimeMillis();
        // The application context is captured here, so no Activity is held by the pending
        // callback.
        pending = () -> fire(context);
        main.postDelayed(pending, Math.max(0L, delay));
    }

    private static void fire(Context context) {
        synchronized (SleepTimer.class) {
            // Cleared before pausing, so a restore() after this point does not re-arm the timer.
            pending = null;
            new TubePrefs(context).sleepUntil(0L);
        }
        // A transient controller: pause, then release it shortly after.
        ListenableFuture<MediaController> f = new MediaController.Builder(context,
            new SessionToken(context,
                new ComponentName(context, PharoahAutoMediaService.class))).buildAsync();
        // directExecutor runs the listener on whichever thread completes the future.
        f.addListener(() -> {
            try {
                MediaController c = f.get();
                c.pause();
                Objects.requireNonNull(c);
                // The controller is kept for 800 ms after pause() rather than released at once.
                main.postDelayed(() -> c.release(), 800L);
            } catch (Exception ignored) {
                // No session to reach: nothing to pause.
            }
        }, MoreExecutors.directExecutor());
    }
}
