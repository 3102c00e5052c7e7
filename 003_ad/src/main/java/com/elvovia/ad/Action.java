package com.elvovia.ad;

/**
 * A task whose body, execute(), runs guarded: anything it throws is reported to ErrorReporter and
 * goes no further.
 */
abstract class Action implements Runnable {
    @Override
    public final void run() {
        try {
            execute();
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
        }
    }

    abstract void execute();
}
