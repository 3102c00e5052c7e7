/*
 * Reads big-endian integers and byte runs from a list of ByteBuffers treated as one continuous
 * stream. The cursor is bufferIndex together with that buffer's position. position2 turns the
 * cursor into an absolute offset by summing the limits of the earlier buffers, and seek moves it
 * across buffer boundaries in either direction. Callers must fill buffers and set bufferIndex to a
 * valid index before read or seek, since both call buffers.get(bufferIndex) directly. The scratch
 * arrays are reused on every call, so one reader cannot serve two threads at once.
 */
package com.elvovia.ad;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

final class ByteBufferReader {

    final List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
    private byte[] oneByte = new byte[1];
    private byte[] twoBytes = new byte[2];
    byte[] bytes = new byte[3];
    private byte[] fourBytes = new byte[4];
    private byte[] eightBytes = new byte[8];
    /**
     * -1 means no buffer is selected; position2 then reports 0.
     */
    int bufferIndex = -1;
    int base = 0;

    // returns the absolute position
    final int position2() {
        if (bufferIndex < 0) {
            return 0;
        }
        // Each earlier buffer counts as 0..limit. With limits 10 and 6, bufferIndex 1 and position
        // 4, the result is 10 + 4 = 14.
        int s = 0;
        for (int i = 0; i < bufferIndex; i++) {
            s += buffers.get(i).limit();
        }
        s += buffers.get(bufferIndex).position();
        return s;
    }

    // NIO Buffer#position() does not allow seeking back to a previous buffer
    final void seek(int newPos) {
        int delta = newPos - position2();
        if (delta == 0) {
            return;
        }

        // delta < 0
        if (delta < 0) {
            int originalPos = buffers.get(bufferIndex).position();
            int d = -delta;
            // Walks backward, spending the current position first. From absolute 14 (buffer 1,
            // position 4) to 3: d = 11 exceeds 4, so d becomes 7, buffer 0 is selected with
            // originalPos 10, and its position is set to 3. Only the buffer that ends up selected
            // has its position set.
            for (; ; ) {
                if (d <= originalPos) { // enough headroom in the current buffer
                    buffers.get(bufferIndex).position(originalPos - d);
                    break;
                } else {
                    // exhausted all bytes from the current buffer; go back to the previous
                    // buffer
                    d -= originalPos;
                    bufferIndex--;
                    if (bufferIndex < 0) {
                        throw new BufferUnderflowException();
                    }
                    originalPos = buffers.get(bufferIndex).limit();
                }
            }
        } else if (delta > 0) {
            int originalPos = buffers.get(bufferIndex).position();
            int d = delta;
            int numBufs = buffers.size();
            // Walks forward, filling each buffer up to its limit. From absolute 3 (buffer 0, limit
            // 10) to 12: d = 9 would pass 10, so 7 is spent, buffer 1 starts at 0, and its
            // position becomes 2. A target exactly at a limit stays in that buffer.
            for (; ; ) {
                int limit = buffers.get(bufferIndex).limit();
                if (originalPos + d <= limit) {
                    buffers.get(bufferIndex).position(originalPos + d);
                    break;
                } else {
                    // exhausted all bytes from the current buffer; go to the next buffer
                    d -= limit - originalPos;
                    bufferIndex++;
                    if (bufferIndex >= numBufs) { // No subsequent buffers to read from
                        throw new BufferOverflowException();
                    }
                    originalPos = 0;
                }
            }
        }
    }

    /**
     * Fills all of outBytes from the current buffer and then from the start of each following
     * buffer. With 3 bytes left and a 4-byte read, 3 come from here and 1 from the next buffer.
     * Running out of buffers throws BufferUnderflowException after the bytes found so far have
     * been copied. An empty array reads nothing.
     */
    final void read(byte[] outBytes) {
        ByteBuffer buf = buffers.get(bufferIndex);
        int r = 0; // read count
        while (true) {
            int n = outBytes.length - r;
            int rem = buf.limit() - buf.position();
            if (n <= rem) { // enough headroom in the current buffer
                buf.get(outBytes, r, n);
                break;
            } else {
                // exhausted all bytes from the current buffer
                buf.get(outBytes, r, rem);
                r += rem;
                // go to the next buffer and continue
                bufferIndex++;
                if (bufferIndex >= buffers.size()) { // No subsequent buffers to read from
                    throw new BufferUnderflowException();
                }
                buf = buffers.get(bufferIndex);
                // The position is reset to 0 because a backward seek can leave a later buffer at a
                // non-zero position.
                buf.position(0);
            }
        }
    }

    final byte readByte() {
        read(oneByte);
        return oneByte[0];
    }

    final short readShort() {
        read(twoBytes);
        // Masking with 0xff keeps each byte's sign bits out of the shift. 0x01 0x02 gives 258, and
        // 0xFF 0xFE gives -2 after the final short cast.
        return (short) (((short) ((short) (twoBytes[0] & 0xff) << 8) | (short) (twoBytes[1] & 0xff)));
    }

    final int readInt() {
        read(fourBytes);
        return ((fourBytes[0] & 0xff) << 24)
                | ((fourBytes[1] & 0xff) << 16)
                | ((fourBytes[2] & 0xff) << 8)
                | (fourBytes[3] & 0xff);
    }

    final long readLong() {
        read(eightBytes);
        // Each byte is widened to long before shifting, because shifts of 32 or more on an int
        // would wrap instead of reaching the upper half.
        return ((long) (eightBytes[0] & 0xff) << 56)
                | ((long) (eightBytes[1] & 0xff) << 48)
                | ((long) (eightBytes[2] & 0xff) << 40)
                | ((long) (eightBytes[3] & 0xff) << 32)
                | ((long) (eightBytes[4] & 0xff) << 24)
                | ((long) (eightBytes[5] & 0xff) << 16)
                | ((long) (eightBytes[6] & 0xff) << 8)
                | (long) (eightBytes[7] & 0xff);
    }
}
