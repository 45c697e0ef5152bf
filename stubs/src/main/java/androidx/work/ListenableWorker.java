// Stand-in for androidx.work.ListenableWorker: a unit of background work and the Result it returns.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context appContext;

    public ListenableWorker(Context appContext, WorkerParameters params) {
        this.appContext = appContext;
    }

    public final Context getApplicationContext() { return appContext; }

    /** Runs the work on the calling (background) thread. */
    abstract Result run();

    public abstract static class Result {
        private Result() {}

        public static Result success() { return new Success(); }

        public static Result retry() { return new Retry(); }

        public static Result failure() { return new Failure(); }

        static final class Success extends Result {}

        static final class Retry extends Result {}

        static final class Failure extends Result {}
    }
}
