package com.elvovia.ad;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

/* Asynchronously posts an exception to the server. */
class ErrorReporter {
    private static final String tag = ErrorReporter.class.getName();
    private static final Object lock = new Object();
    private static HandlerThread handlerThread;
    private static Handler handler;

    /* Send an error report asynchronously. Any thrown exception will be ignored silently. */
    static void reportError(final Throwable throwable) {
        // The lock makes concurrent first callers share one worker thread and handler. Both are
        // created lazily and never quit, so every later report reuses them.
        synchronized (lock) {
            try {
                if (handlerThread == null) {
                    handlerThread = new HandlerThread(ErrorReporter.tag);
                    handlerThread.start();
                }
                if (handler == null) {
                    handler = new Handler(handlerThread.getLooper());
                }
                // The report is built and sent on the worker thread, so the caller never waits on
                // the network.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            final AdComponents components = AppEnvironment.getInstance().components;
                            final DeviceInfo screenInfo =
                                    components.connectivityChecker;
                            final String appId = components.loader.getBaseUrl();

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("sv", 20180824);
                            jsonObject.put("pv", screenInfo.getOsVersion());
                            jsonObject.put("dt", "Android");
                            jsonObject.put("ty", screenInfo.getAdvertisingInfo().name);
                            jsonObject.put("s", components.context.getPackageName());
                            jsonObject.put("dv", screenInfo.getOsVersion());
                            jsonObject.put("hw", screenInfo.getDeviceModel());
                            // Report time in epoch milliseconds, taken when the task runs, not
                            // when the error was raised.
                            jsonObject.put("rt", System.currentTimeMillis());
                            jsonObject.put("l", Locale.getDefault().toString());
                            // toString gives the exception class and message; the full trace goes
                            // in "st".
                            jsonObject.put("err", throwable.toString());
                            jsonObject.put("st", Log.getStackTraceString(throwable));

                            if (!components
                                    .mediaStore
                                    .post(appId, jsonObject.toString()).complete) {
                                // A failed report is dropped.
                            }
                        } catch (Throwable t) {
                            // Errors while reporting are dropped.
                            return;
                        }
                    }
                });
            } catch (Throwable t) {
                // Ignore any error from posting the task.  This means that if an error occurs
                // while reporting another error, no error is reported.
            }
        }
    }

    /* Blocks until no other thread is scheduling an error report. */
    static void waitForLock() {
        // The empty block returns once the lock is free, which means the report has been queued,
        // not necessarily sent.
        synchronized (lock) {
        }
    }
}
