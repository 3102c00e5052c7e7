package com.elvovia.ad;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A worker thread with its own looper that owns one state object. Every callback posted to it
 * runs on that thread with the state; a throwing callback is routed to the exception handler.
 * open() must come before the first post.
 */
class LooperThread<T> implements Observable<T> {

    final T holder;
    private final HandlerThread thread;
    private final Thread.UncaughtExceptionHandler exceptionHandler;
    private Handler handler;

    LooperThread(String threadName, T state, Thread.UncaughtExceptionHandler exceptionHandler) {
        this.holder = state;
        this.thread = new HandlerThread(threadName);
        this.exceptionHandler = exceptionHandler;
    }

    final void open() {
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    final void close() {
        thread.quit();
    }

    final void post(Callback<T> callback) {
        handler.post(toRunnable(callback));
    }

    /** Runs callback before everything already queued. */
    final void postFirst(Callback<T> callback) {
        handler.postAtFrontOfQueue(toRunnable(callback));
    }

    @Override
    public final void addObserver(Callback<T> callback) {
        post(callback);
    }

    final void enqueueAction(Callback<T> callback) {
        post(callback);
    }

    /** Queues the last callback before close(). */
    final void closeAsync(Callback<T> callback) {
        post(callback);
    }

    private Runnable toRunnable(final Callback<T> callback) {
        return new Runnable() {
            @Override
            public final void run() {
                try {
                    callback.call(holder);
                } catch (Throwable t) {
                    exceptionHandler.uncaughtException(Thread.currentThread(), t);
                }
            }
        };
    }
}
