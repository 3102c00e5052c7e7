/*
 * Mutable triple of an offset, a size and a ByteBuffer, all set by the constructor.
 */
package com.elvovia.ad;

import java.nio.ByteBuffer;

final class BufferChunk {
    int offset;
    int size;
    ByteBuffer data;
    BufferChunk(int offset, int size, ByteBuffer data) {
        this.offset = offset;
        this.size = size;
        this.data = data;
    }
}
