/*
 * Player states, each carrying an int code from 0 to 3 in declaration order.
 */
package com.elvovia.ad;

enum PlayerState {
    ZERO(0),
    WARMING_UP(1),
    LOADED(2),
    PLAYING(3);

    final int code;

    PlayerState(int code) {
        this.code = code;
    }
}
