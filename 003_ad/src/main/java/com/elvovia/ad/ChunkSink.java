package com.elvovia.ad;

/**
 * Receives downloaded byte chunks and failures, and decides when writing may stop.
 */
interface ChunkSink {
    void onError(AdErrorType errorCode);

    void write(byte[] writeBuf, int len, int offset, boolean isComplete);

    // 書き込みを終えてよいかを返す
    boolean isComplete(int bytesReceived);
}
