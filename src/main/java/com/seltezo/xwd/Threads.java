/*
 * Gives every caller one shared work-stealing pool, built on the first getInstance call.
 */
package com.seltezo.xwd;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lazily created, shared work-stealing executor.
 */
public class Threads {

    /**
     * Volatile so threads that skip the lock still see the fully built pool.
     */
    private static volatile ExecutorService instance = null;

    public static final ExecutorService getInstance() {
        if (instance == null) {
            synchronized (Threads.class) {
                // Checked again under the lock so two racing first calls create only one pool.
                if (instance == null) {
                    instance = Executors.newWorkStealingPool();
                }
            }
        }
        return instance;
    }
}
