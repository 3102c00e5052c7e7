/*
 * Parses the metadata boxes of an MP4 file into a tree of typed objects. parseBox checks a box's
 * declared size against the data, builds an instance of the class mapped to its fourcc in TYPES by
 * reflection, and calls that instance's read, then moves the reader to the box's end. Container
 * boxes call readChildren, which reads each child's header and calls parseBox again, so the tree
 * is built depth first in file order. ParserState holds the position of the scan over the
 * top-level boxes and computes from bytesNeeded which range of the file to read next. All parsing
 * shares one ByteBufferReader, whose position every step moves forward.
 */
package com.elvovia.ad;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The boxes of an MP4 (ISO base media) file that Mp4Demuxer reads, and their parser. parseBox reads
 * one box whose header is already consumed, with all the boxes nested in it; a box of a type not
 * listed here is skipped and kept without fields.
 */
final class Mp4Boxes {

    /**
     * Fourccs are four single bytes, so each type name decodes to a four-character string.
     */
    private static final Charset ASCII = Charset.forName("US-ASCII");

    /** The fourcc of each box type the parser knows. */
    private static final Map<String, Class<? extends ContainerBox>> TYPES = new LinkedHashMap<>();

    static {
        // typeOf returns the first key mapped to a class; each class here is mapped once, so that
        // key is the only one.
        TYPES.put("moov", MoovBox.class);
        TYPES.put("mvhd", MvhdBox.class);
        TYPES.put("trak", TrakBox.class);
        TYPES.put("mdia", MdiaBox.class);
        TYPES.put("mdhd", MdhdBox.class);
        TYPES.put("hdlr", HdlrBox.class);
        TYPES.put("minf", MinfBox.class);
        TYPES.put("stbl", StblBox.class);
        TYPES.put("stsd", StsdBox.class);
        // avc1 and mp4a are sample entries, reached as children of stsd once it has read its own
        // fields.
        TYPES.put("avc1", VideoSampleEntry.class);
        TYPES.put("avcC", AvcConfigBox.class);
        TYPES.put("mp4a", AudioSampleEntry.class);
        TYPES.put("esds", EsdsBox.class);
        TYPES.put("stts", SttsBox.class);
        // The demuxer names the sample-to-chunk table CttsBox.
        TYPES.put("stsc", CttsBox.class);
        TYPES.put("stsz", StszBox.class);
        TYPES.put("stz2", Stz2Box.class);
        TYPES.put("stss", StssBox.class);
        TYPES.put("stco", StcoBox.class);
        TYPES.put("co64", Co64Box.class);
    }

    private Mp4Boxes() {
    }

    /**
     * Widens an unsigned 32-bit field without sign extension: 0xffffffff becomes 4294967295, not
     * -1.
     */
    static long toUnsignedLong(int value) {
        return value & 0xffffffffL;
    }

    /**
     * Parses the body of one box; the queue stands at the body's start and is left at the box's
     * end. The result is a ContainerBox of the class registered for the type.
     */
    static Object parseBox(ByteBufferReader queue, long boxSize, byte[] type, byte[] extendedType,
                           int headerSize, ReporterFactory reporterFactory) throws ParseException {
        String name = new String(type, ASCII);
        // The header is already consumed, so the body ends boxSize - headerSize bytes ahead: a
        // 100-byte box with an 8-byte header, read from position 8, ends at position 100.
        long end = queue.position2() + boxSize - headerSize;
        // A size smaller than its header would put end before the body's start; an end beyond base
        // means the box extends past the bytes held.
        if (boxSize < headerSize || end > queue.base) {
            throw new ParseException("box " + name + " of " + boxSize + " bytes runs past the data");
        }
        // An unknown fourcc gets a plain ContainerBox, whose read consumes nothing, so the seek
        // below skips the whole body.
        Class<? extends ContainerBox> boxClass = TYPES.get(name);
        ContainerBox box;
        try {
            // Registered classes are built through their no-argument constructors; a reflection
            // failure is wrapped as a ParseException.
            box = boxClass != null ? boxClass.getDeclaredConstructor().newInstance() : new ContainerBox();
        } catch (ReflectiveOperationException e) {
            throw new ParseException("box " + name, e);
        }
        try {
            // A body shorter than its fields makes the reader throw underflow or overflow; both
            // are turned into ParseException, so callers handle one exception type.
            box.read(queue, (int) end, reporterFactory);
        } catch (BufferUnderflowException | BufferOverflowException e) {
            throw new ParseException("box " + name + " is cut short", e);
        }
        // Fields that run past the declared size fail here instead of leaving the reader inside
        // the next box.
        if (queue.position2() > end) {
            throw new ParseException("box " + name + " reads past its size");
        }
        // Skips any bytes the reader left unread, so the next sibling's header is read from its
        // own start.
        queue.seek((int) end);
        return box;
    }

    static final class ParseException extends ChainedException {
        ParseException(String message) {
            super(message, null);
        }

        ParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Where the scan of the top-level boxes stands. bytesNeeded tells what to read next: more than
     * 0, that many bytes after the data; -2, the current box is not all there and is skipped; -3,
     * moov is parsed; -1, the file can't be read.
     */
    static final class ParserState {
        /**
         * The parts of a box header in the order they appear in the file, the order readChildren
         * reads them in too; LARGE_SIZE only follows a size of 1 and EXTENDED_TYPE only a uuid
         * type.
         */
        enum Stage {
            SIZE, TYPE, LARGE_SIZE, EXTENDED_TYPE, BODY
        }

        /** How many bytes are read after a skipped box: the next box's header. */
        private static final int HEADER_BYTES = 8;

        final ReporterFactory reporterFactory;
        Stage stage = Stage.SIZE;
        final ByteBufferReader queue = new ByteBufferReader();
        long headerSize;
        long boxSize;
        final byte[] boxType = new byte[4];
        final byte[] extendedType = new byte[16];
        int bytesNeeded;
        MoovBox moov;

        ParserState(ReporterFactory reporterFactory) {
            this.reporterFactory = reporterFactory;
        }

        /**
         * The range to read next, relative to the end of the data so far: start 0 continues it; a
         * start above 0 skips the rest of the current box; null when nothing more can help.
         */
        Span nextSpan() {
            if (bytesNeeded > 0) {
                return new Span(0, bytesNeeded);
            } else if (bytesNeeded == -2) {
                // The current box's end, computed as in parseBox, minus base gives how far past
                // the data so far it lies: position 8 after an 8-byte header, boxSize 5000 and
                // base 1000 give skip 4992, so the span 4992 to 5000 covers the next box's header.
                long skip = queue.position2() + boxSize - headerSize - queue.base;
                return new Span(skip, skip + HEADER_BYTES);
            } else {
                // Any other value, 0 among them, gives null.
                return null;
            }
        }
    }

    /** A box; children holds the boxes nested in it. */
    static class ContainerBox {
        /**
         * A box of type uuid carries a 16-byte extended type after the size and type fields.
         */
        static final byte[] UUID = "uuid".getBytes(ASCII);

        /**
         * Filled in file order by readChildren.
         */
        final List<ContainerBox> children = new ArrayList<>();

        /** Reads the body up to end. A box of no known type keeps nothing of it. */
        void read(ByteBufferReader queue, int end, ReporterFactory reporterFactory) throws ParseException {
        }

        /** Reads the boxes that follow, up to end, into children. */
        final void readChildren(ByteBufferReader queue, int end, ReporterFactory reporterFactory)
                throws ParseException {
            // Stops when fewer than 8 bytes remain, too few for a header; parseBox's seek to the
            // parent's end skips them.
            while (queue.position2() + 8 <= end) {
                int start = queue.position2();
                long size = toUnsignedLong(queue.readInt());
                byte[] type = new byte[4];
                queue.read(type);
                int header = 8;
                // A size of 1 means a 64-bit size follows the type; 0 means the box runs to the
                // parent's end, so a child starting at 40 in a parent ending at 200 gets size 160.
                if (size == 1) {
                    size = queue.readLong();
                    header += 8;
                } else if (size == 0) {
                    size = end - start;
                }
                byte[] extendedType = new byte[16];
                // Only uuid boxes grow their header by the 16 extended-type bytes.
                if (Arrays.equals(type, UUID)) {
                    queue.read(extendedType);
                    header += 16;
                }
                // Bounds each child by its parent, a narrower limit than parseBox's check against
                // all the data; size counts the header, so start + size is the child's end.
                if (start + size > end) {
                    throw new ParseException("box " + new String(type, ASCII) + " runs past its parent");
                }
                // Each path of parseBox returns a ContainerBox, so the cast holds; parseBox
                // recurses into the child's own children.
                children.add((ContainerBox) parseBox(queue, size, type, extendedType, header, reporterFactory));
            }
        }

        /** The fourcc of a box class. */
        static byte[] typeOf(Class<?> boxClass) {
            // A linear scan of the map; classes not registered, such as ContainerBox and ParentBox
            // themselves, give null.
            for (Map.Entry<String, Class<? extends ContainerBox>> entry : TYPES.entrySet()) {
                if (entry.getValue() == boxClass) {
                    return entry.getKey().getBytes(ASCII);
                }
            }
            return null;
        }

        /** Skips the version and flags of a full box and returns the version. */
        static int readVersion(ByteBufferReader queue) {
            // A full box opens with one int: the version in the top byte, the flags in the other
            // three, so 0x01000000 gives version 1.
            return (queue.readInt() >>> 24) & 0xff;
        }

        static void skip(ByteBufferReader queue, int count) {
            queue.seek(queue.position2() + count);
        }
    }

    /** A box made only of other boxes. */
    static class ParentBox extends ContainerBox {
        @Override
        void read(ByteBufferReader queue, int end, ReporterFactory reporterFactory) throws ParseException {
            // Such a box has no fields of its own, only nested boxes up to end.
            readChildren(queue, end, reporterFactory);
        }
    }

    static final class MoovBox extends ParentBox {
    }

    static final class TrakBox extends ParentBox {
    }

    static final class MdiaBox extends ParentBox {
    }

    static final class MinfBox extends ParentBox {
    }

    static final class StblBox extends ParentBox {
    }

    static final class StsdBox extends ContainerBox {
        @Override
        void read(ByteBufferReader queue, int end, ReporterFactory reporterFactory) throws ParseException {
            readVersion(queue);
            queue.readInt(); // entry count: the entries follow as boxes
            readChildren(queue, end, reporterFactory);
        }
    }

    static final class MvhdBox extends ContainerBox {
        long timescale;
        long duration;

        @Override
        void read(ByteBufferReader queue, int end, ReporterFactory reporterFactory) {
            // Version 1 stores both times and the duration in 64 bits, version 0 in 32, so 16 or 8
            // bytes of times precede the timescale.
            if (readVersion(queue) == 1) {
                skip(queue, 16); // creation and modification times
                timescale = toUnsignedLong(queue.readInt());
                duration = queue.readLong();
            } else {
                skip(queue, 8);
                timescale = toUnsignedLong(queue.readInt());
                duration = toUnsignedLong(queue.readInt());
            }
        }
    }

    static final class MdhdBox extends ContainerBox {
        long timescale;

        @Override
        void read(ByteBufferReader queue, int end, ReporterFactory reporterFactory) {
            // The same layout as mvhd up to the timescale: 16 bytes of times in version 1, 8 in
            // version 0.
            skip(queue, readVersion(queue) == 1 ? 16 : 8);
            timescale = toUnsignedLong(queue.readInt());
        }
    }

    static final class HdlrBox extends ContainerBox {
        final byte[] handlerType = new byte[4];

        @Override
        void read(ByteBufferReader queue, int end, ReporterFactory reporterFactory) {
            readVersion(queue);
            queue.readInt(); // pre_defined
            // The handler type is a fourcc such as "vide" or "soun" that tells the track's media
            // kind.
            queue.read(handlerType);
        }
    }

    static final class VideoSampleEntry extends ContainerBox {
        int width;
        int height;

        @Override
        void read(ByteBufferReader queue, int end, ReporterFactory reporterFactory) throws ParseException {
            skip(queue, 24); // reserved, data reference index, pre_defined and reserved
            // Width and height are unsigned 16-bit fields, masked so values above 32767 stay
            // positive.
            width = queue.readShort() & 0xffff;
            height = queue.readShort() & 0xffff;
            skip(queue, 50); // resolutions, frame count, compressor name, depth, pre_defined
            readChildren(queue, end, reporterFactory);
        }
    }

    static final class AvcConfigBox extends ContainerBox {
        byte[][] sps;
        byte[][] pps;
        int profile;
        int level;

        @Override
        void read(ByteBufferReader queue, int end, ReporterFactory reporterFactory) {
            queue.readByte(); // configuration version
            // Profile and level are unsigned bytes, masked to 0 to 255.
            profile = queue.readByte() & 0xff;
            queue.readByte(); // profile compatibility
            level = queue.readByte() & 0xff;
            queue.readByte(); // NAL unit length size
            // The SPS count lives in the low 5 bits, the top 3 being reserved ones, so 0xE1 gives
            // one set; the PPS count is a whole byte.
            sps = readParameterSets(queue, queue.readByte() & 0x1f);
            pps = readParameterSets(queue, queue.readByte() & 0xff);
        }

        private static byte[][] readParameterSets(ByteBufferReader queue, int count) {
            byte[][] sets = new byte[count][];
            for (int i = 0; i < count; i++) {
                // Each parameter set is prefixed by its unsigned 16-bit length.
                sets[i] = new byte[queue.readShort() & 0xffff];
                queue.read(sets[i]);
            }
            return sets;
        }
    }

    static final class AudioSampleEntry extends ContainerBox {
        int sampleRate;
        int channelCount;

        @Override
        void read(ByteBufferReader queue, int end, ReporterFactory reporterFactory) throws ParseException {
            skip(queue, 8); // reserved, data reference index
            // Version 1 adds 16 bytes after the sample rate, skipped below before the child boxes.
            int version = queue.readShort() & 0xffff;
            skip(queue, 6); // revision, vendor
            channelCount = queue.readShort() & 0xffff;
            skip(queue, 6); // sample size, pre_defined, reserved
            // 0xAC440000 shifted right by 16 gives 44100; the unsigned shift keeps rates at or
            // above 32768 Hz positive.
            sampleRate = queue.readInt() >>> 16; // 16.16 fixed point
            if (version == 1) {
                skip(queue, 16); // the QuickTime sound description's extra fields
            }
            readChildren(queue, end, reporterFactory);
        }
    }

    static final class EsdsBox extends ContainerBox {
        private static final int ES_DESCRIPTOR = 3;
        private static final int DECODER_CONFIG = 4;
        private static final int DECODER_SPECIFIC_INFO = 5;

        Descriptor esDescriptor;

        @Override
        void read(ByteBufferReader queue, int end, ReporterFactory reporterFactory) throws ParseException {
            readVersion(queue);
            esDescriptor = readDescriptor(queue, end);
        }

        /** Reads one descriptor with those nested in it. */
        private static Descriptor readDescriptor(ByteBufferReader queue, int end) throws ParseException {
            int tag = queue.readByte() & 0xff;
            int size = 0;
            // The size takes up to four bytes of 7 bits each, a set high bit meaning another byte
            // follows: 0x80 0x80 0x80 0x22 gives 34.
            for (int i = 0; i < 4; i++) {
                int b = queue.readByte() & 0xff;
                size = (size << 7) | (b & 0x7f);
                if ((b & 0x80) == 0) {
                    break;
                }
            }
            int descriptorEnd = queue.position2() + size;
            // A descriptor must fit in the one enclosing it, or in the box at the top level.
            if (descriptorEnd > end) {
                throw new ParseException("descriptor " + tag + " runs past its box");
            }
            Descriptor descriptor;
            if (tag == ES_DESCRIPTOR) {
                descriptor = new Descriptor();
                queue.readShort(); // ES_ID
                int flags = queue.readByte() & 0xff;
                // The flag bits in turn announce a dependsOn ES id, a URL with its length byte,
                // and an OCR ES id.
                if ((flags & 0x80) != 0) {
                    queue.readShort(); // dependsOn_ES_ID
                }
                if ((flags & 0x40) != 0) {
                    skip(queue, queue.readByte() & 0xff); // URL
                }
                if ((flags & 0x20) != 0) {
                    queue.readShort(); // OCR_ES_Id
                }
            } else if (tag == DECODER_CONFIG) {
                descriptor = new DecoderConfig();
                // After these fixed fields the loop below reads the nested descriptors, such as
                // the decoder-specific info.
                skip(queue, 13); // object type, stream type, buffer size, bit rates
            } else if (tag == DECODER_SPECIFIC_INFO) {
                DecoderSpecificInfo info = new DecoderSpecificInfo();
                // Keeps the whole payload; that leaves no room for children, so the loop below
                // reads none.
                info.data = new byte[size];
                queue.read(info.data);
                descriptor = info;
            } else {
                descriptor = new Descriptor();
                // An unknown tag's payload is skipped, leaving nothing for the child loop.
                skip(queue, size);
            }
            // Two bytes is the smallest descriptor: a tag plus one size byte.
            while (queue.position2() + 2 <= descriptorEnd) {
                descriptor.children.add(readDescriptor(queue, descriptorEnd));
            }
            // Drops whatever the known fields and children left unread inside the descriptor.
            queue.seek(descriptorEnd);
            return descriptor;
        }

        static class Descriptor {
            final List<Descriptor> children = new ArrayList<>();
        }

        static final class DecoderConfig extends Descriptor {
        }

        static final class DecoderSpecificInfo extends Descriptor {
            byte[] data;
        }
    }

    static final class SttsBox extends ContainerBox {
        final List<SttsEntry> entries = new ArrayList<>();

        @Override
        void read(ByteBufferReader queue, int end, ReporterFactory reporterFactory) {
            readVersion(queue);
            int count = queue.readInt();
            for (int i = 0; i < count; i++) {
                SttsEntry entry = new SttsEntry();
                entry.count = queue.readInt();
                // The sample delta is an unsigned 32-bit duration in the track's timescale.
                entry.delta = toUnsignedLong(queue.readInt());
                entries.add(entry);
            }
        }

        static final class SttsEntry {
            int count;
            long delta;
        }
    }

    /** The sample-to-chunk table (stsc). */
    static final class CttsBox extends ContainerBox {
        final List<CttsEntry> entries = new ArrayList<>();

        @Override
        void read(ByteBufferReader queue, int end, ReporterFactory reporterFactory) {
            readVersion(queue);
            int count = queue.readInt();
            for (int i = 0; i < count; i++) {
                CttsEntry entry = new CttsEntry();
                entry.firstChunk = queue.readInt();
                entry.samplesPerChunk = queue.readInt();
                queue.readInt(); // sample description index
                entries.add(entry);
            }
        }

        static final class CttsEntry {
            int firstChunk;
            int samplesPerChunk;
        }
    }

    static final class StszBox extends ContainerBox {
        int sampleSize;
        int sampleCount;
        int[] sizes;

        @Override
        void read(ByteBufferReader queue, int end, ReporterFactory reporterFactory) {
            readVersion(queue);
            sampleSize = queue.readInt();
            sampleCount = queue.readInt();
            // Size 0 means one 4-byte size per sample follows, so the count is checked against the
            // bytes left before allocating: 40 bytes left allow at most 10; parseBox turns the
            // thrown underflow into a ParseException.
            if (sampleSize == 0 && (sampleCount < 0 || sampleCount > (end - queue.position2()) / 4)) {
                throw new BufferUnderflowException();
            }
            // A nonzero sampleSize applies to every sample, so no table is read and sizes stays
            // empty.
            sizes = new int[sampleSize == 0 ? sampleCount : 0];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = queue.readInt();
            }
        }
    }

    static final class Stz2Box extends ContainerBox {
        int[] sizes;

        @Override
        void read(ByteBufferReader queue, int end, ReporterFactory reporterFactory) throws ParseException {
            readVersion(queue);
            int fieldSize = queue.readInt() & 0xff; // 24 reserved bits, then the field size
            int count = queue.readInt();
            // With 4-bit fields two sizes fit in a byte, so a count above twice the bytes left
            // can't be stored.
            if (count < 0 || count > 2L * (end - queue.position2())) {
                throw new ParseException("stz2 sample count " + count);
            }
            sizes = new int[count];
            if (fieldSize == 4) {
                // The high nibble holds the earlier sample; with an odd count the last byte's low
                // nibble is not used.
                for (int i = 0; i < sizes.length; i += 2) {
                    int b = queue.readByte() & 0xff;
                    sizes[i] = b >>> 4;
                    if (i + 1 < sizes.length) {
                        sizes[i + 1] = b & 0x0f;
                    }
                }
            } else if (fieldSize == 8) {
                for (int i = 0; i < sizes.length; i++) {
                    sizes[i] = queue.readByte() & 0xff;
                }
            } else if (fieldSize == 16) {
                for (int i = 0; i < sizes.length; i++) {
                    sizes[i] = queue.readShort() & 0xffff;
                }
            } else {
                throw new ParseException("stz2 field size " + fieldSize);
            }
        }
    }

    static final class StssBox extends ContainerBox {
        final List<Long> entries = new ArrayList<>();

        @Override
        void read(ByteBufferReader queue, int end, ReporterFactory reporterFactory) {
            readVersion(queue);
            int count = queue.readInt();
            for (int i = 0; i < count; i++) {
                // Sync sample numbers are unsigned 32-bit and widened to long.
                entries.add(toUnsignedLong(queue.readInt()));
            }
        }
    }

    static final class StcoBox extends ContainerBox {
        final List<Integer> offsets = new ArrayList<>();

        @Override
        void read(ByteBufferReader queue, int end, ReporterFactory reporterFactory) {
            readVersion(queue);
            int count = queue.readInt();
            for (int i = 0; i < count; i++) {
                offsets.add(queue.readInt());
            }
        }
    }

    /** 64-bit chunk offsets, kept as int like stco's: the readers address files by int. */
    static final class Co64Box extends ContainerBox {
        final List<Integer> offsets = new ArrayList<>();

        @Override
        void read(ByteBufferReader queue, int end, ReporterFactory reporterFactory) {
            readVersion(queue);
            int count = queue.readInt();
            for (int i = 0; i < count; i++) {
                offsets.add((int) queue.readLong());
            }
        }
    }
}
