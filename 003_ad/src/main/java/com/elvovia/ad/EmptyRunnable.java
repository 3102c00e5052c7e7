package com.elvovia.ad;

/**
 * A task that does nothing, queued where a task is required only to keep the order.
 */
final class EmptyRunnable implements Runnable {
    @Override
    public final void run() {
    }
}
