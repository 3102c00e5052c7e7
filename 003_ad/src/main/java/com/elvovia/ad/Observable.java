/*
 * Declares a type that registers Callback observers for values of type T.
 */
package com.elvovia.ad;

interface Observable<T> {
    void addObserver(Callback<T> callback);
}
