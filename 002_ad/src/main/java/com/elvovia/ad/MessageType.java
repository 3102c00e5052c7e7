/*
 * Numeric message kinds carried in the "_" field of marker-URL messages. fromValue scans the
 * constants in order, so 6 gives PING_GIF, and a value with no match, such as 9, throws
 * UnknownEnumValueException.
 */
package com.elvovia.ad;

enum MessageType {
    ENV_REQUEST(1),
    LOG(2),
    AD_REQUEST(3),
    BEACON(4),
    ERROR(5),
    PING_GIF(6),
    SDK_SPECIFIED(7),
    RELEASE_AD(8);

    final int value;
    MessageType(final int value) {
        this.value = value;
    }

    static MessageType fromValue(int value) throws AdData.UnknownEnumValueException {
        for (MessageType e : MessageType.values()) {
            if (e.value == value) return e;
        }
        throw new AdData.UnknownEnumValueException(MessageType.class, value);
    }
}
