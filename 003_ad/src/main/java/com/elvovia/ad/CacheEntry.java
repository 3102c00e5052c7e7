/*
 * Tracks one resource's download progress and notifies waiting readers. The writer calls
 * setHeaders and appendData, then ends with complete or fail. Readers call waitForRange or
 * waitForCompletion; if data is not yet there, a sink is registered and fed later chunks. Sinks
 * are copied under the lock and invoked outside it, so a callback can re-enter this entry without
 * deadlock.
 */
package com.elvovia.ad;

import java.util.ArrayList;
import java.util.List;

/**
 * CacheEntry は永続キャッシュ上もしくはインメモリのキャッシュ上での、
 * 1つのデータのエントリーを表す。
 */
final class CacheEntry {
    final String key;
    final boolean persistent;
    private final Object lock = new Object();
    private final List<ChunkSink> pendingCallbacks = new ArrayList<>();
    String contentType;
    int receivedBytes;
    boolean completed;

    CacheEntry(String key, boolean persistent) {
        this.key = key;
        this.persistent = persistent;
    }

    /**
     * コンテントタイプ、完了状態、受信済みバイト数を設定する。
     */
    final void setHeaders(String contentType, boolean completed, int receivedBytes) {
        synchronized (this.lock) {
            this.contentType = contentType;
            this.completed = completed;
            this.receivedBytes = receivedBytes;
        }
    }

    /**
     * Every pending sink receives the chunk. Sinks satisfied by the new total are dropped after
     * this delivery: e.g. receivedBytes 100 and len 50 give start 100 and total 150, and a sink
     * waiting for 120 gets this chunk and is then removed.
     */
    final void appendData(byte[] data, int len) {
        List<ChunkSink> tmpCallbacks = new ArrayList<>();

        int start;
        synchronized (this.lock) {
            // Extend the entry with the incoming data, and build a list
            // of interested callbacks.
            start = this.receivedBytes;
            this.receivedBytes += len;

            List<ChunkSink> completedCallbacks = new ArrayList<>();
            for (ChunkSink callback : this.pendingCallbacks) {
                tmpCallbacks.add(callback);
                if (callback.isComplete(this.receivedBytes)) {
                    completedCallbacks.add(callback);
                }
            }
            this.pendingCallbacks.removeAll(completedCallbacks);
        }

        for (ChunkSink callback : tmpCallbacks) {
            // complete is false even for sinks this chunk just satisfied; only complete() sends
            // true.
            callback.write(data, len, start, /* complete = */false);
        }
    }

    /**
     * The end signal is an empty array with offset equal to the total received bytes and complete
     * set to true.
     */
    final void complete() {
        byte[] dummy = new byte[0];

        List<ChunkSink> tmpPendingCallbacks;
        int tmpReceivedBytes;
        synchronized (this.lock) {
            this.completed = true;
            tmpReceivedBytes = this.receivedBytes;
            tmpPendingCallbacks = new ArrayList<>(this.pendingCallbacks);
            this.pendingCallbacks.clear();
        }

        for (ChunkSink callback : tmpPendingCallbacks) {
            callback.write(dummy, 0, tmpReceivedBytes, /* complete = */true);
        }
    }

    /**
     * Resetting to zero bytes makes later waitForRange calls register again. Clearing the list
     * means each sink sees the error once.
     */
    final void fail(AdErrorType errorType) {
        List<ChunkSink> tmpPendingCallbacks;
        synchronized (this.lock) {
            this.completed = false;
            this.receivedBytes = 0;
            tmpPendingCallbacks = new ArrayList<>(this.pendingCallbacks);
            this.pendingCallbacks.clear();
        }

        for (ChunkSink callback : tmpPendingCallbacks) {
            callback.onError(errorType);
        }
    }

    /**
     * 未完了で受信済みのバイト数が {@code till} に満たない場合はコールバックを登録する。
     * 戻り値は現在利用できるバイト数 (最大 {@code till})。
     */
    final int waitForRange(int start, int till, ByteChunkListener chunkListener, ErrorListener errorListener) {
        // Completed with 80 bytes and till 100: the error is reported, still under the lock, and
        // 80 is returned. Incomplete with 150 and till 120: returns 120 with no sink. Incomplete
        // with 50: registers a sink and returns 50.
        synchronized (this.lock) {
            if (this.completed) {
                if (this.receivedBytes < till) {
                    // The stored data is shorter than requested.
                    errorListener.onError(AdErrorType.STORAGE_BROKEN_FILE_ERROR);
                    return this.receivedBytes;
                }
                return till;
            } else if (till <= this.receivedBytes) {
                return till;
            } else {
                this.pendingCallbacks.add(new RangeChunkSink(start, till, chunkListener, errorListener));
                return this.receivedBytes;
            }
        }
    }

    /**
     * 未完了でまだ何も受信していない場合はコールバックを登録する。
     * 戻り値は受信済みのバイト数。
     */
    final int waitForCompletion(ByteChunkListener chunkListener, ErrorListener errorListener) {
        // Returns as soon as any bytes exist, even if incomplete. A sink is registered only when
        // nothing has arrived yet.
        synchronized (this.lock) {
            if (this.completed) {
                return this.receivedBytes;
            } else if (this.receivedBytes > 0) {
                return this.receivedBytes;
            } else {
                this.pendingCallbacks.add(new SimpleChunkSink(chunkListener, errorListener));
                return 0;
            }
        }
    }

}
