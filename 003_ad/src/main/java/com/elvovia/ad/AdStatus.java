package com.elvovia.ad;

/**
 * Whether every resource of a cached ad is loaded; state is sent in the "ads" request parameter.
 */
enum AdStatus {
    INSUFFICIENT(0),
    COMPLETE(1);

    final int state;

    AdStatus(int state) {
        this.state = state;
    }
}
