/*
 * Int tags for the two track kinds passed to getSampleTimes.
 */
package com.elvovia.ad;

final class MediaKind {
    public static final int VIDEO;
    public static final int AUDIO;
    private static final int[] VALUES;

    static {
        VIDEO = 1;
        AUDIO = 2;
        VALUES = new int[] { VIDEO, AUDIO };
    }
}
