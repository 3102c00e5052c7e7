/*
 * Serves byte ranges of a cached file that may still be downloading. Each read first waits on the
 * CacheEntry for the wanted bytes. It then reads what is available from a single FileInputStream,
 * opened lazily through the AdCacheStore and shared under a lock, and hands it to the listener in
 * one chunk. Errors go both to the ErrorListener and into the returned StorageResult. close drops
 * the stream, so a later read reopens it.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

class FileChunkReader implements ChunkReader {

    private static final String TAG = FileChunkReader.class.getName();

    /**
     * Guards fileStream between readChunk and close.
     */
    private final Object lock;

    @NonNull private final AdCacheStore storage;
    private final @NonNull CacheEntry dataSource;
    // 選択された入力ファイルのデータソースです。
    private FileInputStream fileStream;

    FileChunkReader(@NonNull AdCacheStore storage, @NonNull CacheEntry extractor) {
        this.lock = new Object();
        this.storage = storage;
        this.dataSource = extractor;
    }

    @Override public StorageResult readRange(int start, int end, final ByteChunkListener callback,
                              final ErrorListener err) {
        // waitForRange returns how many bytes exist, and the read covers [start, availableBytes),
        // which may stop short of end. The chunk is flagged final only when end was reached, so
        // start 100, end 500 with 300 available gives 200 bytes flagged false. When availableBytes
        // is at most start, nothing is read and success is returned.
        int availableBytes = dataSource.waitForRange(start, end, callback, err);
        if (start < availableBytes) {
            return readChunk(start, availableBytes, callback, err, availableBytes >= end);
        } else {
            return StorageResult.success();
        }
    }

    @Override public StorageResult readAll(final ByteChunkListener callback, ErrorListener err) {
        // A length of 0 or less yields success with no chunk; otherwise the whole content is
        // delivered flagged final.
        int contentLength = dataSource.waitForCompletion(callback, err);
        if (contentLength > 0) {
            return readChunk(0, contentLength, callback, err, true);
        } else {
            return StorageResult.success();
        }
    }

    // [start, end) の範囲のバイトデータを読み込みます。
    private StorageResult readChunk(int start, int end, final ByteChunkListener callback,
                             final ErrorListener err, boolean eof) {
        FileInputStream closeable;
        // Only the lookup or opening of the stream is locked; the read itself runs outside the
        // lock.
        synchronized (lock) {
            // fileStream はロックで保護されます。
            if (fileStream != null) {
                closeable = fileStream;
            } else {
                Result<FileInputStream> result = storage.openInputStream(dataSource);
                if (!result.success) {
                    err.onError(result.error);
                    return StorageResult.failure(result.error);
                }
                fileStream = result.value;
                closeable = fileStream;
            }
        }
        try {
            // Reads by absolute offset, looping until the buffer is full or the channel reports
            // end of file (-1); the channel's own position is not moved.
            ByteBuffer buffer = ByteBuffer.allocate(end - start);
            FileChannel channel = closeable.getChannel();
            int readBytes = 0;
            int thisReadBytes;
            while (readBytes < buffer.capacity() &&
                    (thisReadBytes = channel.read(buffer, start + readBytes)) >= 0) {
                readBytes += thisReadBytes;
            }
            // Fewer bytes than requested means the file ended early, which is reported as
            // STORAGE_ERROR.
            if (readBytes < end - start) {
                err.onError(AdErrorType.STORAGE_ERROR);
                return StorageResult.failure(AdErrorType.STORAGE_ERROR);
            }
            // The listener gets the buffer's backing array, its offset, the range length and the
            // absolute start.
            callback.onChunk(buffer.array(), buffer.arrayOffset(), end - start, start, eof);
            return StorageResult.success();
        } catch (IOException e) {
            err.onError(AdErrorType.STORAGE_ERROR);
            return StorageResult.failure(AdErrorType.STORAGE_ERROR);
        }
    }

    // [0, start) の範囲が揃ったら cb に通知します。
    @Override public void preload(int start, final LoadCallback cb) {

        // Maps the chunk's final flag to onSuccess or onFailure.
        final ByteChunkListener cb1 = new ByteChunkListener() {
            @Override
            public void onChunk(byte[] source, int sourceIndex, int sourceSize, int absPos,
                                boolean realTime) {
                if (realTime) {
                    cb.onSuccess();
                } else {
                    cb.onFailure();
                }
            }
        };
        // Errors are reported to cb as failure.
        final ErrorListener cb2 = new ErrorListener() {
            @Override
            public void onError(final AdErrorType error) {
                cb.onFailure();
            }
        };

        int availableBytes = dataSource.waitForRange(0, start, cb1, cb2);
        // When waitForRange returns a count covering the whole range, onSuccess is called
        // directly.
        if (availableBytes >= start) {
            cb.onSuccess();
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // A close failure is ignored, and the field is cleared so the next readChunk opens a
            // fresh stream.
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    // ignore
                }
                fileStream = null;
            }
        }
    }
}
