/*
 * Fixed-size pool whose threads all take Runnables from one shared deque: post appends, and
 * postFirst pushes to the front so that task is taken next. start2 starts threadCount threads,
 * each looping on takeFirst until interrupted, and records each one with its own lock object.
 * waitCurrent, wakeCurrent and wakeAll let a task park its worker on that lock and be notified.
 * All three return at once until every worker has been recorded.
 */
package com.elvovia.ad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

class WorkerPoolImpl implements WorkerPool {

    private static final String TAG = WorkerPoolImpl.class.toString();

    private final int threadCount;
    /**
     * Synchronized because start2 adds entries while already-started workers may be reading the
     * list in the wait and wake calls.
     */
    private final List<WorkerThread> workers =
            Collections.synchronizedList(new ArrayList<WorkerThread>());
    private final BlockingDeque<Runnable> tasks = new LinkedBlockingDeque<>();

    WorkerPoolImpl(int threadCount) {
        this.threadCount = threadCount;
    }

    public final void start2() {

        for (int i = 0; i < threadCount; i++) {
            // Each worker gets its own lock, used only for wait and notify and never for the task
            // deque.
            Object lock = new Object();
            Thread thread =
                    new Thread(
                            new Action() {
                                final void execute() {
                                    try {
                                        for (; ; ) {
                                            // takeFirst blocks while the deque is empty; any
                                            // exception a task throws, other than
                                            // InterruptedException, propagates out of this loop.
                                            tasks.takeFirst().run();
                                        }
                                    } catch (
                                            InterruptedException e) { // 自分でInterruptする以外に阻止する方法は無い
                                    }
                                }
                            });
            // The thread starts before it is recorded, so a task can run before its entry exists;
            // the size checks make the wait and wake calls do nothing in that window.
            thread.start();
            workers.add(new WorkerThread(thread, lock));
        }
    }

    public final void wakeAll() {
        if (workers.size() != threadCount) {
            return;
        }
        for (WorkerThread w : workers) {
            synchronized (w.lock) {
                w.lock.notify();
            }
        }
    }

    public final void wakeCurrent() {
        if (workers.size() != threadCount) {
            return;
        }
        for (WorkerThread w : workers) {
            // Matches by thread identity, so a call from a thread outside the pool does nothing.
            if (w.thread == Thread.currentThread()) {
                synchronized (w.lock) {
                    w.lock.notify();
                }
            }
        }
    }

    public final void waitCurrent() throws InterruptedException {
        if (workers.size() != threadCount) {
            return;
        }
        for (WorkerThread w : workers) {
            if (w.thread == Thread.currentThread()) {
                synchronized (w.lock) {
                    // Waits at most 60000 ms; a notify from wakeCurrent or wakeAll ends it sooner,
                    // and a notify sent while no one is waiting is lost.
                    w.lock.wait(1000 * 60);
                }
            }
        }
    }

    public final void postFirst(Runnable task) {
        tasks.addFirst(task);
    }

    public final void post(Runnable task) {
        tasks.addLast(task);
    }

    private static final class WorkerThread {
        final Thread thread;
        final Object lock;

        WorkerThread(Thread thread, Object lock) {
            this.thread = thread;
            this.lock = lock;
        }
    }
}
