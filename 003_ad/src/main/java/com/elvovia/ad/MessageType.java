/*
 * Maps the integer "_" field of a page message to a message kind; fromCode scans all constants and
 * throws UnknownValueException for any code outside 1 to 8.
 */
package com.elvovia.ad;

import com.elvovia.ad.Ad.UnknownValueException;

enum MessageType {
    ENV_REQUEST(1),
    LOG(2),
    AD_REQUEST(3),
    BEACON(4),
    ERROR(5),
    PING_GIF(6),
    SDK_SPECIFIED(7),
    RELEASE_AD(8),
    ;

    final int code;

    MessageType(int c) {
        code = c;
    }

    static MessageType fromCode(int i) throws UnknownValueException {
        for (MessageType t : values()) {
            if (t.code == i) {
                return t;
            }
        }
        throw new UnknownValueException(MessageType.class, i);
    }
}
