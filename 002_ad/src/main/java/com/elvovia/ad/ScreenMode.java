/*
 * Screen modes with the numeric codes sent as the sm request parameter.
 */
package com.elvovia.ad;

enum ScreenMode {
    NORMAL(0),
    FULL_SCREEN(1);
    final int value;
    ScreenMode(int v){
        this.value = v;
    }
}
