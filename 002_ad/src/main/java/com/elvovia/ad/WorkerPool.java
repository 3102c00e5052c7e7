package com.elvovia.ad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * A fixed number of threads take tasks from one shared deque, front first. A thread stops only
 * when it is interrupted while waiting.
 */
class WorkerPool implements TaskRunner {

    private static final String LOG_TAG = WorkerPool.class.toString();

    private static final class WorkerThread {

        private final Thread thread;
        /**
         * Per-thread monitor used only by the wake and await methods.
         */
        private final Object lock;

        WorkerThread(Thread thread, Object lock) {
            this.thread = thread;
            this.lock = lock;
        }
    }

    /**
     * The wake and await methods act only once this many workers are registered.
     */
    private final int threadCount;
    private final List<WorkerThread> workers = Collections.synchronizedList(new ArrayList<WorkerThread>());
    private final BlockingDeque<Runnable> taskQueue = new LinkedBlockingDeque<>();

    WorkerPool(int threadCount) {
        this.threadCount = threadCount;
    }

    @Override
    public final void start2() {
        // Each thread starts before it is registered, so its first tasks may run while
        // awaitCurrent still returns at once.
        for (int index = 0; index < this.threadCount; index++) {
            final Object lock = new Object();
            Thread thread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        // in this loop we continue to take tasks and run
                        while (true) {
                            Runnable nextTask = taskQueue.takeFirst();
                            nextTask.run();
                        }
                    } catch (InterruptedException e) {
                        // thread is interrupted while waiting for queue
                        return;
                    }
                }
            });
            thread.start();
            this.workers.add(new WorkerThread(thread, lock));
        }
    }

    /**
     * Notify all worker threads and wake them up from sleep.
     */
    @Override
    public final void wakeAll() {
        if (this.workers.size() != this.threadCount) {
            return;
        }
        for (WorkerThread worker : this.workers) {
            synchronized (worker.lock) {
                worker.lock.notify();
            }
        }
    }

    /**
     * Notifies the worker thread that calls this; has no effect on other threads.
     */
    @Override
    public final void wakeCurrent() {
        if (this.workers.size() != this.threadCount) {
            return;
        }
        for (WorkerThread worker : this.workers) {
            // Callers that are not workers match no entry and do nothing.
            if (worker.thread == Thread.currentThread()) {
                synchronized (worker.lock) {
                    worker.lock.notify();
                }
            }
        }
    }

    /**
     * Lets the calling worker thread wait up to 60 seconds for a notification; has no effect
     * on other threads.
     *
     * @throws InterruptedException Thrown when the thread is interrupted while waiting.
     */
    @Override
    public final void awaitCurrent() throws InterruptedException {
        if (this.workers.size() != this.threadCount) {
            return;
        }
        for (WorkerThread worker : this.workers) {
            if (worker.thread == Thread.currentThread()) {
                synchronized (worker.lock) {
                    // Returns after a notification, the 60 s timeout or a spurious wakeup, and the
                    // caller cannot tell which.
                    worker.lock.wait(60000);
                }
            }
        }
    }

    @Override
    public final void postFirst(Runnable task) {
        // The next idle worker takes this before any older task.
        this.taskQueue.addFirst(task);
    }

    @Override
    public final void postLast(Runnable task) {
        this.taskQueue.addLast(task);
    }

}
