/*
 * Lists the ad event kinds with the numeric code each carries, and maps a code back to its
 * constant.
 */
package com.elvovia.ad;

enum AdEventType {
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

    AdEventType(int code) {
        this.code = code;
    }

    /**
     * Linear search over values(); a code with no constant, such as 6 or 12, raises
     * UnknownEnumValueException naming this enum.
     */
    static AdEventType fromCode(int code) throws AdData.UnknownEnumValueException {
        for (AdEventType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        throw new AdData.UnknownEnumValueException(AdEventType.class, code);
    }
}
