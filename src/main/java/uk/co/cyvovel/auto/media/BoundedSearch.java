package uk.co.cyvovel.auto.media;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs a search computation on a background executor, bounded by a timeout, and delivers exactly one result to a {@link Sink}: the
 * count (never negative) or, on failure or timeout, 0 with a short notice.
 */
public final class BoundedSearch {
    /**
     * Receives the terminal result of a bounded search.
     */
    public interface Sink {
        /** Deliver a terminal result: {@code count} (0 on failure) and, on error, a short {@code notice}; {@code notice} is null on success. */
        void deliver(int count, String notice);
    }

    private BoundedSearch() {
    }

    /**
     * Run {@code compute} on {@code background}, bounded by {@code timeoutMs}. Exactly one terminal callback is made on {@code sink}: the
     * computed count clamped to zero or more, or 0 with a failure notice. Returns immediately; nothing waits here.
     */
    public static void run(@NonNull Executor background, @NonNull ScheduledExecutorService scheduler, long timeoutMs,
                           @NonNull Callable<Integer> compute, @NonNull Sink sink) {
        // Submitting through a SettableFuture turns a rejected execute into a failed future
        // instead of an exception thrown to the caller.
        ListenableFuture<Integer> task = submit(background, compute);
        // On timeout, the bounded future fails with TimeoutException and the task future is
        // cancelled. A late out.set then has no effect.
        ListenableFuture<Integer> bounded = Futures.withTimeout(task, timeoutMs, TimeUnit.MILLISECONDS, scheduler);
        Futures.addCallback(bounded, new FutureCallback<Integer>() {
            @Override
            public void onSuccess(@Nullable Integer count) {
                // A null result counts as 0, and negative results are clamped to 0.
                sink.deliver(count == null ? 0 : Math.max(0, count), null);
            }

            @Override
            public void onFailure(@NonNull Throwable throwable) {
                sink.deliver(0, BrowseFailure.forSearch(throwable));
            }
        }, MoreExecutors.directExecutor());
    }

    /** Runs {@code compute} on {@code background}; a rejected submission fails the returned future. */
    private static ListenableFuture<Integer> submit(@NonNull Executor background, @NonNull Callable<Integer> compute) {
        SettableFuture<Integer> out = SettableFuture.create();
        try {
            background.execute(() -> {
                try {
                    out.set(compute.call());
                } catch (Throwable thrown) {
                    out.setException(thrown);
                }
            });
        } catch (RuntimeException rejected) {
            out.setException(rejected);
        }
        return out;
    }
}
