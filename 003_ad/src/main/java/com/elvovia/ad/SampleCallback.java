package com.elvovia.ad;

/**
 * Receives one sample read from a track. flags are MediaCodec's buffer flags: 1 for a key frame,
 * 0 for another sample.
 */
interface SampleCallback {
    void onData(byte[] data, int offset, int size, long presentationTimeUs, int flags);

    void onEndOfStream();
}
