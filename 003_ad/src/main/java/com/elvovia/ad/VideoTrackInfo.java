package com.elvovia.ad;

import java.nio.ByteBuffer;

/**
 * What the decoder needs of an H.264 video track: the frame size, SPS (csd0) and PPS (csd1) with
 * start codes, and the profile and level of the avcC box.
 */
final class VideoTrackInfo {
    final int width;
    final int height;
    final ByteBuffer csd0;
    final ByteBuffer csd1;
    final int profile;
    final int level;

    VideoTrackInfo(int width, int height, ByteBuffer csd0, ByteBuffer csd1, int profile, int level) {
        this.width = width;
        this.height = height;
        this.csd0 = csd0;
        this.csd1 = csd1;
        this.profile = profile;
        this.level = level;
    }
}
