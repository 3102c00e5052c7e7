/*
 * An AdHandle that holds only the string it was constructed with.
 */
package com.elvovia.ad;

final class StringValue implements AdHandle {
    private String value;
    StringValue(String value) {
        this.value = value;
    }
}
