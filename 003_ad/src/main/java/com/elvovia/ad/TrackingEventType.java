/*
 * Tracking event kinds, each with a fixed integer code. fromCode scans all values for a match and
 * throws Ad.UnknownValueException for codes with no entry, such as 6, 12 or 13.
 */
package com.elvovia.ad;

enum TrackingEventType {
    IMPRESSION(1),
    VIEW_THROUGH(2),
    REDIRECT(3),
    PLAY_TIME(4),
    QUESTIONNAIRE(5),
    LOAD(7),
    CLOSE(8),
    PAUSE(9),
    RESUME(10),
    REPLAY(11),
    PROXY_SEND(14),
    ENTER_FULL_SCREEN(15),
    EXIT_FULL_SCREEN(16),
    SEEK(17),
    VIMP(18),
    OPEN_URL(19),
    READY(20),
    STALLED(21),
    RECOVERED(22);

    final int code;

    TrackingEventType(int c) {
        this.code = c;
    }

    static TrackingEventType fromCode(int v) throws Ad.UnknownValueException {
        for (TrackingEventType t : values()) {
            if (t.code == v) {
                return t;
            }
        }
        throw new Ad.UnknownValueException(TrackingEventType.class, v);
    }
}
