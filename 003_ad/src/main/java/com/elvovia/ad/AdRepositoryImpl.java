package com.elvovia.ad;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Downloads an entry's URL into its cache file, going on from the bytes already stored, and hands
 * each chunk to the entry's readers as it arrives. A resource that can't be had is reported
 * through the dispatcher, which fails the entry and drops the ads using it. Network failures are
 * only returned, so the load can be tried again later.
 */
final class AdRepositoryImpl implements AdRepository {
    private final AdCacheStore storage;
    private final AdTimer timer;
    private final EventDispatcher dispatcher;

    AdRepositoryImpl(AdCacheStore storage, AdTimer timer, EventDispatcher dispatcher) {
        this.storage = storage;
        this.timer = timer;
        this.dispatcher = dispatcher;
    }

    @Override
    public StorageResult load(CacheEntry entry, int maxBytes) {
        // One load of an entry at a time: two would append the same bytes twice.
        synchronized (entry) {
            if (entry.contentType == null) {
                // Not read from storage yet: take up what an earlier run stored.
                StorageResult read = storage.readIntoEntry(entry);
                if (!read.success) {
                    return read;
                }
            }
            if (entry.completed || entry.receivedBytes >= maxBytes) {
                return StorageResult.success();
            }
            Result<FileOutputStream> output = storage.openOutputStream(entry);
            if (!output.success) {
                dispatcher.dispatch(entry, output.error);
                return StorageResult.failure(output.error);
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(entry.key).openConnection();
                connection.setConnectTimeout(10 * 1000);
                connection.setReadTimeout(10 * 1000);
                if (entry.receivedBytes > 0) {
                    connection.setRequestProperty("Range", "bytes=" + entry.receivedBytes + "-");
                }
                int status = connection.getResponseCode();
                if (status / 100 == 5) {
                    return StorageResult.failure(AdErrorType.NETWORK_SERVER_ERROR);
                }
                if (status / 100 != 2) {
                    dispatcher.dispatch(entry, AdErrorType.NETWORK_CLIENT_ERROR);
                    return StorageResult.failure(AdErrorType.NETWORK_CLIENT_ERROR);
                }
                // A server that ignores the range sends the whole body again: skip what is stored.
                long skip = status == HttpStatus.PARTIAL_CONTENT ? 0 : entry.receivedBytes;
                InputStream input = connection.getInputStream();
                byte[] buffer = new byte[16 * 1024];
                int read = 0;
                while (entry.receivedBytes < maxBytes && (read = input.read(buffer)) >= 0) {
                    if (Thread.currentThread().isInterrupted()) {
                        // The scheduler took this fetch back; the stored bytes stay for later.
                        return StorageResult.failure(AdErrorType.NETWORK_CONNECTION_ERROR);
                    }
                    int from = (int) Math.min(skip, read);
                    skip -= from;
                    if (from < read) {
                        byte[] chunk = Arrays.copyOfRange(buffer, from, read);
                        output.value.write(chunk);
                        entry.appendData(chunk, chunk.length);
                    }
                }
                output.value.close();
                if (read < 0) {
                    StorageResult marked = storage.touchFile(entry);
                    if (!marked.success) {
                        dispatcher.dispatch(entry, marked.error);
                        return marked;
                    }
                    entry.complete();
                }
                return StorageResult.success();
            } catch (IOException e) {
                return StorageResult.failure(AdErrorType.NETWORK_CONNECTION_ERROR);
            } finally {
                try {
                    output.value.close();
                } catch (IOException e) {
                    // nothing more to do with it
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
