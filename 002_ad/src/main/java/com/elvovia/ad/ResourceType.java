/*
 * Numeric kinds carried in the "__" field of SDK_SPECIFIED messages, separating shared ad
 * resources from non-shared ad files. fromValue throws UnknownEnumValueException for any value
 * other than 1 or 2.
 */
package com.elvovia.ad;

enum ResourceType {
    STREAM_SHARED_RESOURCE(1),
    STREAM_NON_SHARED_RESOURCE(2);

    final int value;
    ResourceType(final int value) {
        this.value = value;
    }

    static ResourceType fromValue(int value) throws AdData.UnknownEnumValueException {
        for (ResourceType e : ResourceType.values()) {
            if (e.value == value) return e;
        }
        throw new AdData.UnknownEnumValueException(ResourceType.class, value);
    }
}
