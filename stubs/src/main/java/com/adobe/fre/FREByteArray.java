// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre), which is part of the AIR host
// program and not served: only what this project's code calls.
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;

/** An ActionScript ByteArray: its length is set as a property, its bytes read while acquired. */
public class FREByteArray extends FREObject {
    /** The byte count, as of the last acquire. */
    public long length;
    private byte[] data = new byte[0];
    private ByteBuffer acquired;

    FREByteArray() {
        super(null);
    }

    public static FREByteArray newByteArray() throws FREWrongThreadException {
        return new FREByteArray();
    }

    @Override
    public void setProperty(String name, FREObject value)
            throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        if (!"length".equals(name)) {
            super.setProperty(name, value);
        }
        if (acquired != null) {
            throw new FREInvalidObjectException("length can't change while acquired");
        }
        data = Arrays.copyOf(data, value.getAsInt());
    }

    public void acquire() throws FREInvalidObjectException, FREWrongThreadException {
        if (acquired != null) {
            throw new FREInvalidObjectException("already acquired");
        }
        acquired = ByteBuffer.wrap(data);
        length = data.length;
    }

    public ByteBuffer getBytes() throws FREInvalidObjectException, FREWrongThreadException {
        if (acquired == null) {
            throw new FREInvalidObjectException("not acquired");
        }
        return acquired;
    }

    public void release() throws FREInvalidObjectException, FREWrongThreadException {
        if (acquired == null) {
            throw new FREInvalidObjectException("not acquired");
        }
        acquired = null;
    }

    @Override
    public String toString() {
        // Shown as the native-order ints that the extensions read and write.
        IntBuffer ints = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asIntBuffer();
        StringBuilder text = new StringBuilder("ByteArray(" + data.length + ")");
        while (ints.hasRemaining()) {
            text.append(ints.position() == 0 ? " " : ",").append(ints.get());
        }
        return text.toString();
    }
}
