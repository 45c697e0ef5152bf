// Stand-in for androidx.work.WorkManager: runs unique periodic work on a background thread, at once and then
// every period; a run is skipped while the network constraint does not hold, and a retry result runs the
// work again after a doubling 30 s backoff. Work of the same name and period is updated, else replaced; it is
// cancelled by name.
package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    private static final long BACKOFF_MS = 30_000;
    private static WorkManager instance;

    private final Context context;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Unique> work = new HashMap<>();

    private WorkManager(Context context) { this.context = context; }

    public static synchronized WorkManager getInstance(Context context) {
        // A new application object is a new process, with a WorkManager of its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            if (instance != null) instance.executor.shutdownNow();
            instance = new WorkManager(context.getApplicationContext());
        }
        return instance;
    }

    /** One named piece of periodic work. */
    private final class Unique {
        volatile PeriodicWorkRequest request;
        final ScheduledFuture<?> periodic;
        ScheduledFuture<?> retry;
        int retries;

        Unique(PeriodicWorkRequest request) {
            this.request = request;
            periodic = executor.scheduleWithFixedDelay(this::run, 0, request.periodMs, TimeUnit.MILLISECONDS);
        }

        void run() {
            PeriodicWorkRequest current = request;
            if (!current.constraints.met(context)) return;
            ListenableWorker.Result result;
            try {
                result = current.workerClass.getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(context, new WorkerParameters(current.id)).run();
            } catch (Exception e) {
                Log.w("WorkManager", "Worker " + current.workerClass.getName() + " failed", e);
                result = ListenableWorker.Result.failure();
            }
            synchronized (WorkManager.this) {
                if (work.get(nameOf(this)) != this) return;
                if (result instanceof ListenableWorker.Result.Retry) {
                    retry = executor.schedule(this::run, BACKOFF_MS << Math.min(retries++, 10),
                            TimeUnit.MILLISECONDS);
                } else {
                    retries = 0;
                }
            }
        }

        void cancel() {
            periodic.cancel(false);
            if (retry != null) retry.cancel(false);
        }
    }

    private String nameOf(Unique unique) {
        for (Map.Entry<String, Unique> entry : work.entrySet()) {
            if (entry.getValue() == unique) return entry.getKey();
        }
        return null;
    }

    public synchronized void enqueueUniquePeriodicWork(String uniqueWorkName,
            ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        Unique existing = work.get(uniqueWorkName);
        if (existing != null) {
            if (policy == ExistingPeriodicWorkPolicy.UPDATE && existing.request.periodMs == request.periodMs) {
                existing.request = request;
                return;
            }
            existing.cancel();
        }
        work.put(uniqueWorkName, new Unique(request));
    }

    public synchronized void cancelUniqueWork(String uniqueWorkName) {
        Unique existing = work.remove(uniqueWorkName);
        if (existing != null) existing.cancel();
    }
}
