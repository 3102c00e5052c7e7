/*
 * Carries MediaPlayer's what and extra error codes, also written into the message, with no cause.
 */
package com.elvovia.ad;

final class MediaPlayerError extends ChainedException {
    final int what;
    final int extra;
    public MediaPlayerError(int what, int extra){
        super("what=" + what + ", extra=" + extra, null);
        this.what = what;
        this.extra = extra;
    }
}
