/*
 * Hands each Runnable to a shared cached thread pool, which reuses an idle thread or starts a new
 * one when none is free, with no upper bound.
 */
package com.welrador.zinny.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on a background thread.
 */
public final class ThreadPoolManager {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private ThreadPoolManager() {
    }

    public static void run(Runnable runnable) {
        executor.execute(runnable);
    }
}
