/*
 * Runs cleanup callbacks for soft and weak references once the collector clears them. Both
 * reference subclasses register with one shared private queue. A daemon thread, started when the
 * class initializes, blocks on that queue and calls cleanup on each reference it removes, so
 * cleanup code runs on that thread and must guard any state it shares.
 */
package com.seltezo.util;

import java.lang.ref.ReferenceQueue;

/**
 * Perform cleanup for our local reference types.
 * 
 */

public class ReferenceManager
{
    static private ReferenceQueue<Object> queue = new ReferenceQueue<Object>(); // Satisfy generics.
    static CleanupThread thread = new CleanupThread();

    /**
     * A soft reference with cleanup capability.
     */

    static public abstract class SoftReference<T> extends java.lang.ref.SoftReference<T> implements Reference {
        public SoftReference(T t) {
        	super(t, queue);
        }
    }
    
    /**
     * A weak reference with cleanup capability.
     */
    
    static public abstract class WeakReference<T> extends java.lang.ref.WeakReference<T> implements Reference {
        public WeakReference(T t) {
        	super(t, queue);
        }
    }
    
    static private class CleanupThread extends Thread {
        public CleanupThread(){
            super("Reference cleanup");
            this.setDaemon(true);
        }
        
        public void run(){
            for(;;) {
                try {
                    for(;;) {
                        java.lang.ref.Reference ref = queue.remove();
                        // The cast holds because only the two subclasses here, both implementers
                        // of Reference, register with this private queue.
                        Reference soft = (Reference)ref;
                        soft.cleanup();
                    }
                }
                catch(InterruptedException ex){
                    // Ignore and keep waiting for cleared references.
                }
            }
        }
    }
    static {
        thread.start();
    }
    public static interface Reference {
        void cleanup();
    }
}
