/*
 * Immutable generic pair of two values, created only through the static of factory.
 */
package com.elvovia.ad;

final class ButtonBinding<T1, T2> {
    final T1 first;
    final T2 second;

    private ButtonBinding(T1 key, T2 value) {
        this.first = key;
        this.second = value;
    }

    static <T1, T2> ButtonBinding<T1, T2> of(T1 key, T2 value) {
        return new ButtonBinding<>(key, value);
    }
}
