/*
 * Hands one value from an unlocking thread to a waiting one: the waiter calls lock or
 * lock(timeout), and the other side calls setContent and then unlock. The unlocked flag is guarded
 * by the object's monitor and never resets, so once it is unlocked every later lock call returns
 * at once.
 */
package com.welrador.zinny.util;

/**
 * One-shot lock that a waiting thread holds until another thread unlocks it, with a content
 * handed over from the unlocking side. An unlock that comes before lock is not lost.
 */
public class MutexLock<T> {

    /**
     * Guarded by this object's monitor; the wait loops recheck it so spurious wakeups are ignored.
     */
    private boolean unlocked = false;
    /**
     * volatile because setContent and getContent are not synchronized.
     */
    private volatile T content;

    public static <T> MutexLock<T> createLock() {
        return new MutexLock<T>();
    }

    /** Blocks until unlock is called. */
    public synchronized void lock() {
        while (!unlocked) {
            try {
                wait();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and lock returns without unlock having happened;
                // the caller cannot tell this from a real unlock.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Blocks until unlock is called or the time has passed; true when unlocked. */
    public synchronized boolean lock(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!unlocked) {
            // The wait is recomputed each round: with 10 000 ms and a wakeup after 3 000 ms, the
            // next wait is about 7 000 ms. A timeout of 0 or less returns false at once unless the
            // lock is already unlocked.
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public synchronized void unlock() {
        unlocked = true;
        // notifyAll wakes every waiting thread, not just one.
        notifyAll();
    }

    public void setContent(T content) {
        this.content = content;
    }

    public T getContent() {
        return content;
    }
}
