/*
 * Stream kinds named by the "__" field of SDK_SPECIFIED messages; fromCode throws
 * UnknownValueException for any code other than 1 or 2.
 */
package com.elvovia.ad;

import com.elvovia.ad.Ad.UnknownValueException;

enum ResourceType {
    STREAM_SHARED_RESOURCE(1),
    STREAM_NON_SHARED_RESOURCE(2),
    ;

    final int code;

    ResourceType(int c) {
        code = c;
    }

    static ResourceType fromCode(int i) throws UnknownValueException {
        for (ResourceType t : values()) {
            if (t.code == i) {
                return t;
            }
        }
        throw new UnknownValueException(ResourceType.class, i);
    }
}
