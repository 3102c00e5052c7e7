/*
 * Immutable pair of a name and a boolean flag.
 */
package com.elvovia.ad;

final class RequestKey {
    final String name;
    final boolean flag;

    RequestKey(String name, boolean flag) {
        this.name = name;
        this.flag = flag;
    }
}
