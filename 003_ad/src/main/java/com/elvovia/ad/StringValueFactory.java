/*
 * An AdHandleFactory that wraps each given string in a new StringValue.
 */
package com.elvovia.ad;

final class StringValueFactory implements AdHandleFactory {
    @Override
    public final AdHandle create(String value) {
        return new StringValue(value);
    }
}
