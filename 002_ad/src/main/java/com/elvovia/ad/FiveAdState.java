/*
 * Lifecycle states of an ad, each mapped by toInt to a number from 1 to 6 in declaration order.
 */
package com.elvovia.ad;

public enum FiveAdState {
    NOT_LOADED,
    LOADING,
    LOADED,
    SHOWING,
    CLOSED,
    ERROR,
    ;

    public final int
    toInt() {
        switch (this) {
            case NOT_LOADED: return 1;
            case LOADING: return 2;
            case LOADED: return 3;
            case SHOWING: return 4;
            case CLOSED: return 5;
            case ERROR: return 6;
            default: return 0;
        }
    }
}
