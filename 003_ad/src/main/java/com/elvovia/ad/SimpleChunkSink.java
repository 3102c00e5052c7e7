/*
 * Forwards every chunk whole, from buffer offset 0, and marks each one complete.
 */
package com.elvovia.ad;

final class SimpleChunkSink implements ChunkSink {
    private final ByteChunkListener writer;
    private final ErrorListener errorListener;

    SimpleChunkSink(
            ByteChunkListener writer,
            ErrorListener errorListener) {
        this.writer = writer;
        this.errorListener = errorListener;
    }

    @Override
    public void onError(AdErrorType errorCode) {
        errorListener.onError(errorCode);
    }

    @Override
    public void write(byte[] writeBuf, int len, int bytesReceived, boolean isComplete) {
        // The isComplete argument is ignored and true is passed on.
        writer.onChunk(writeBuf, 0, len, bytesReceived, true);
    }

    @Override
    public boolean isComplete(int bytesReceived) {
        // Any received byte counts as complete, so writing may stop after the first non-empty
        // chunk.
        if (bytesReceived > 0) {
            return true;
        }
        return false;
    }
}
