/*
 * Puts the work in doRun() behind a cancel flag that run() checks first.
 */
package com.dalnorix.aaa.app.utils;

/**
 * A Runnable that can be called off before it runs. Once cancelled, run() does nothing, whether it
 * is called directly or from a queue it was posted to.
 */
public abstract class CancellableRunnable implements Runnable {
    /**
     * Volatile, so a cancel() from another thread is seen by the thread that runs this. A doRun()
     * already under way is not stopped.
     */
    private volatile boolean cancelled = false;

    @Override
    public void run() {
        if (!cancelled) {
            doRun();
        }
    }

    protected abstract void doRun();

    public void cancel() {
        cancelled = true;
    }
}
