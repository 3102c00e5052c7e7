/*
 * Operations to start worker threads, queue Runnables at either end, and let a worker wait or be
 * woken.
 */
package com.elvovia.ad;

interface WorkerPool {

    void start2();
    void wakeAll();
    void wakeCurrent();
    void waitCurrent() throws InterruptedException;

    void postFirst(Runnable task);
    void post(Runnable task);
}
