/*
 * Runs callbacks against one shared PlayerState2 on the handler's looper, and passes anything they
 * throw to the given UncaughtExceptionHandler instead of letting it reach the looper.
 */
package com.elvovia.ad;

import android.os.Handler;
import android.os.Looper;

class MainThreadHolder implements Observable<PlayerState2> {

    private static final String TAG = MainThreadHolder.class.getName();

    final PlayerState2 state;
    private final Thread.UncaughtExceptionHandler exceptionHandler;
    Handler handler;

    MainThreadHolder(PlayerState2 state, Thread.UncaughtExceptionHandler exceptionHandler){
        this.state = state;
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public final void addObserver(final Callback<PlayerState2> callback) {
        // handler must be assigned before the first call. Each callback is posted and never run
        // inline, so callbacks run later and in the order they were posted.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    callback.call(state);
                } catch(Throwable t) {
                    exceptionHandler.uncaughtException(Thread.currentThread(), t);
                }
            }
        });
    }

    /**
     * Throws unless the caller is on the main looper's thread; a thread with no looper fails too.
     */
    static void assertMainThread() {
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            throw new RuntimeException("Assertion failure! called out of UI thread");
        }
    }
}
