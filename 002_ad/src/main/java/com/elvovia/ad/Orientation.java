package com.elvovia.ad;

/**
 * The screen orientations DeviceInfo.getOrientation() reports. AndroidDeviceInfo returns the same
 * numbers through MediaKind (VIDEO for portrait, AUDIO for landscape); 0 is neither.
 */
final class Orientation {
    static final int PORTRAIT = 1;
    static final int LANDSCAPE = 2;
}
