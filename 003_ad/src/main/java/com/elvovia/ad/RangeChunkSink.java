/*
 * Passes on only the bytes of each chunk that fall inside a fixed byte range, and forwards errors
 * unchanged.
 */
package com.elvovia.ad;

final class RangeChunkSink implements ChunkSink {
    private final int rangeStart;
    private final int rangeEnd;
    private final ByteChunkListener chunkWriter;
    private final ErrorListener errorListener;

    RangeChunkSink(int rangeStart, int rangeEnd, ByteChunkListener chunkWriter, ErrorListener errorListener) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.chunkWriter = chunkWriter;
        this.errorListener = errorListener;
    }

    @Override
    public void onError(AdErrorType errorCode) {
        errorListener.onError(errorCode);
    }

    @Override
    public void write(byte[] writeBuf, int len, int bytesReceived, boolean isComplete) {
        int dataStart = bytesReceived;
        final int dataEnd = bytesReceived + len;
        // data is in [ bytesReceived, dataEnd - 1 ]
        if (dataEnd < rangeStart) {
            // not arrived yet
            return;
        }
        if (dataStart >= rangeEnd) {
            // already finished
            return;
        }
        int byteOffset = 0;
        if (dataStart < rangeStart) {
            byteOffset += rangeStart - dataStart;
            len -= rangeStart - dataStart;
            dataStart = rangeStart;
        }
        // data is in [ dataStart, dataEnd - 1 ], dataStart < rangeEnd
        if (dataEnd >= rangeEnd) {
            // cut off
            len -= dataEnd - rangeEnd;
            isComplete = true;
        }
        chunkWriter.onChunk(writeBuf, byteOffset, len, dataStart, isComplete);
    }

    @Override
    public boolean isComplete(int bytesReceived) {
        // rangeEnd is exclusive, so once that many bytes have arrived the whole range is covered.
        if (bytesReceived >= rangeEnd) {
            return true;
        }
        return false;
    }
}
