package com.elvovia.ad;

/**
 * The states of MoatBridge. STATUS_1 to STATUS_4 name them in the order the "moat" request
 * parameter reports them: not started and disabled send 0, unavailable 1, started 2.
 */
final class MoatStatus {
    static final int NOT_STARTED = 0;
    static final int UNAVAILABLE = 1;
    static final int DISABLED = 2;
    static final int STARTED = 3;
    static final int AVAILABLE = STARTED;
    static final int READY = STARTED;

    static final int STATUS_1 = NOT_STARTED;
    static final int STATUS_2 = DISABLED;
    static final int STATUS_3 = UNAVAILABLE;
    static final int STATUS_4 = STARTED;
}
