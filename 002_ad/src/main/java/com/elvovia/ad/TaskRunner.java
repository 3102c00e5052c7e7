package com.elvovia.ad;

/**
 * Runs tasks on worker threads.
 */
interface TaskRunner {

    // starts the execution of queued tasks
    void start2();

    void wakeAll();

    void wakeCurrent();

    /**
     * Blocks the calling worker until it is woken or times out.
     */
    void awaitCurrent() throws InterruptedException;

    /**
     * Queued ahead of all pending tasks.
     */
    void postFirst(Runnable task);

    /**
     * Queued behind all pending tasks.
     */
    void postLast(Runnable task);

}
