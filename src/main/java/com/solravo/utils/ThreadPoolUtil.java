/*
 * Static dispatch points for the library's work: one main-thread Handler, a daemon pool that grows
 * on demand, a scheduler that only waits out delays before handing tasks to that pool, and one
 * single-thread queue. The executors are created when the class loads and are never shut down. The
 * Handler is made lazily under a lock, and each entry point sends its task to exactly one of these
 * targets.
 */
package com.solravo.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Where the library runs its work: listener calls on the Android main thread, blocking device
 * calls on a pool, and ordered device calls on one queue. Worker threads are daemons, so they
 * never keep a process alive.
 */
public class ThreadPoolUtil {
    /**
     * Pool for blocking work; threads are made on demand and end after a minute unused.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool(daemonFactory("ts-pool"));

    /**
     * Holds delayed tasks until they are due, then hands them to the pool, so a blocking task
     * never holds up another one's timer.
     */
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemonFactory("ts-timer"));

    /**
     * One thread: tasks run one after another in the order they were given.
     */
    private static final ExecutorService queue = Executors.newSingleThreadExecutor(daemonFactory("ts-queue"));

    /**
     * Created on first use and replaced whenever the main looper changes; it is only read or
     * written inside the synchronized mainHandler().
     */
    private static Handler mainHandler = null;

    private ThreadPoolUtil() {
    }

    /**
     * Posts the task to the main thread. It is always posted, even from the main thread itself,
     * so tasks run in the order they were given; the task reads its fields when it runs.
     */
    public static void executeInMain(Runnable runnable) {
        mainHandler().post(runnable);
    }

    /**
     * Runs the task on a pool thread.
     */
    public static void execute(Runnable runnable) {
        pool.execute(runnable);
    }

    /**
     * Runs the task on a pool thread after {@code delayMs} milliseconds.
     */
    public static void execute(Runnable runnable, long delayMs) {
        // A negative delay runs as soon as possible; the runnable reaches the pool only when the
        // delay is over.
        timer.schedule(() -> pool.execute(runnable), Math.max(0, delayMs), TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the task on the single background queue, after every task given before it.
     */
    public static void executeInQueue(Runnable runnable) {
        // A task that throws does not stop later ones, because the single-thread executor starts a
        // new worker in its place.
        queue.execute(runnable);
    }

    /**
     * Handler of the current main looper, made again if the main looper has changed (as it may
     * between test runs).
     */
    private static synchronized Handler mainHandler() {
        Looper mainLooper = Looper.getMainLooper();
        if (mainHandler == null || mainHandler.getLooper() != mainLooper) {
            mainHandler = new Handler(mainLooper);
        }
        return mainHandler;
    }

    private static ThreadFactory daemonFactory(String name) {
        // One counter per factory, so each executor names its threads ts-pool-1, ts-pool-2 and so
        // on.
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
