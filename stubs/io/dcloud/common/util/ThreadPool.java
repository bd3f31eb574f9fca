package io.dcloud.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the host runtime's ThreadPool: one shared pool for background work.
 */
public class ThreadPool {
    private static final ThreadPool self = new ThreadPool();
    public final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadPool self() {
        return self;
    }

    public void addThreadTask(Runnable task) {
        executor.execute(task);
    }
}
