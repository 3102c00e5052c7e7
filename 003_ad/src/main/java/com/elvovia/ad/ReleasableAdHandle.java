/*
 * A Reporter that holds a string; report() calls ErrorReporter.waitForLock.
 */
package com.elvovia.ad;

final class ReleasableAdHandle implements Reporter {
    private String value;
    ReleasableAdHandle(String value) {
        this.value = value;
    }
    @Override
    public final void report() {
        ErrorReporter.waitForLock();
    }
}
