// Stand-in for androidx.work.PeriodicWorkRequest: which worker to run, how often, and under what constraints.
package androidx.work;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest {
    /** WorkManager's floor for a period: 15 minutes. */
    public static final long MIN_PERIODIC_INTERVAL_MILLIS = 15 * 60 * 1000L;

    final UUID id = UUID.randomUUID();
    final Class<? extends ListenableWorker> workerClass;
    final long periodMs;
    final Constraints constraints;

    private PeriodicWorkRequest(Builder b) {
        workerClass = b.workerClass;
        periodMs = b.periodMs;
        constraints = b.constraints;
    }

    public static final class Builder {
        private final Class<? extends ListenableWorker> workerClass;
        private final long periodMs;
        private Constraints constraints = Constraints.NONE;

        /**
         * Only this form exists; WorkManager's builder also has forms taking a flex interval
         * within each period.
         */
        public Builder(Class<? extends ListenableWorker> workerClass, long repeatInterval, TimeUnit unit) {
            this.workerClass = workerClass;
            this.periodMs = Math.max(MIN_PERIODIC_INTERVAL_MILLIS, unit.toMillis(repeatInterval));
        }

        public Builder setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return this;
        }

        public PeriodicWorkRequest build() { return new PeriodicWorkRequest(this); }
    }
}
