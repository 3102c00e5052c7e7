package com.draratro.smartar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

final class Streams {
    private Streams() {
    }

    /**
     * Reads size bytes from the stream, or as many as it holds, then closes it.
     */
    static byte[] readAndClose(InputStream is, int size) throws IOException {
        try {
            byte[] data = new byte[size];
            int read = 0;
            int count;
            while (read < size && (count = is.read(data, read, size - read)) > 0) {
                read += count;
            }
            return read < size ? Arrays.copyOf(data, read) : data;
        } finally {
            is.close();
        }
    }
}
