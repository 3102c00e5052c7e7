package com.elvovia.ad;

/**
 * Receives one value, e.g. the state a task runs on or the outcome of a step.
 */
interface Callback<T> {
    void call(T value);
}
