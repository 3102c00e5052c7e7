/*
 * Runs Mp4DemuxerApi16 over the bundled sample through a FileChunkReader, after writing the bytes
 * into a cleared FileStorage as a finished cache entry. parse waits for runWhenReady. The tests
 * then read the two formats, the per-track sample times, the sample sequence and a seek, or check
 * which error type a truncated or corrupted file reports through errorListener. store is shared
 * with the player test, which builds its entry the same way.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The demuxer on the MP4 sample (2 s, H.264 64x48 at 10 fps, a key frame a second; AAC mono). */
@RunWith(RobolectricTestRunner.class)
public class Mp4DemuxerTest {
    private FileStorage storage;
    private byte[] sample;
    /**
     * Every error type the demuxer reports, in order; the tests compare the list whole.
     */
    private final List<AdErrorType> errors = new ArrayList<>();
    private final ErrorListener errorListener = new ErrorListener() {
        @Override
        public void onError(AdErrorType errorCode) {
            errors.add(errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        storage = new FileStorage(context, null);
        // Clearing first keeps files from earlier runs out of the cache, so each key is written
        // fresh.
        assertTrue(storage.clearAll().success);
        try (InputStream in = getClass().getResourceAsStream("/sample.mp4")) {
            sample = in.readAllBytes();
        }
    }

    /** Stores bytes as a finished download of the cache. */
    static CacheEntry store(AdCacheStore storage, String key, byte[] data) throws Exception {
        CacheEntry entry = new CacheEntry(key, true);
        try (FileOutputStream out = storage.openOutputStream(entry).value) {
            out.write(data);
        }
        // Sets the path held in contentType, true and the full length, which marks the entry a
        // finished download.
        entry.setHeaders(entry.contentType, true, data.length);
        return entry;
    }

    private static Mp4DemuxerApi16 open(AdCacheStore storage, String key, byte[] data) throws Exception {
        // The demuxer reads the stored file through a FileChunkReader.
        return new Mp4DemuxerApi16(new FileChunkReader(storage, store(storage, key, data)));
    }

    private boolean parse(Mp4DemuxerApi16 demuxer) {
        // The flag is read right after runWhenReady returns, so parse is true only if the callback
        // ran before that; on failure the error type goes to errorListener and parse is false.
        final boolean[] ready = {false};
        demuxer.runWhenReady(new Runnable() {
            @Override
            public void run() {
                ready[0] = true;
            }
        }, errorListener);
        return ready[0];
    }

    @Test
    public void tracksAndSampleTimes() throws Exception {
        Mp4DemuxerApi16 demuxer = open(storage, "tracks", sample);
        // Before parsing there is no time table.
        assertNull(demuxer.getSampleTimeTable());
        assertTrue(parse(demuxer));

        // getTrackIndex gives 2000 here, the sample's two seconds in milliseconds.
        assertEquals(2000, demuxer.getTrackIndex());
        // getOutputFormat returns the video track's format, getInputFormat the audio's.
        MediaFormat video = demuxer.getOutputFormat();
        assertEquals("video/avc", video.getString(MediaFormat.KEY_MIME));
        assertEquals(64, video.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(48, video.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(66, video.getInteger("profile"));
        ByteBuffer sps = video.getByteBuffer("csd-0");
        // csd-0 starts with the four-byte start code 00 00 00 01; the low five bits of the next
        // byte are the H.264 NAL unit type, checked for csd-0 and csd-1.
        assertEquals(1, sps.getInt(0));
        assertEquals(7, sps.get(4) & 0x1f);
        assertEquals(8, video.getByteBuffer("csd-1").get(4) & 0x1f);

        MediaFormat audio = demuxer.getInputFormat();
        assertEquals("audio/mp4a-latm", audio.getString(MediaFormat.KEY_MIME));
        assertEquals(22050, audio.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        // The sample entry holds the template channel count; the AAC config in csd-0 tells mono.
        assertEquals(2, audio.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        ByteBuffer config = audio.getByteBuffer("csd-0");
        assertEquals(0x13, config.get(0) & 0xff); // AAC LC, 22050 Hz
        assertEquals(0x88, config.get(1) & 0xff); // mono

        long[] videoTimes = demuxer.getSampleTimeTable().getSampleTimes(MediaKind.VIDEO);
        // At 10 fps over 2 s there are 20 video samples, each 100000 µs after the last.
        assertEquals(20, videoTimes.length);
        for (int i = 0; i < videoTimes.length; i++) {
            assertEquals(i * 100000L, videoTimes[i]);
        }
        long[] audioTimes = demuxer.getSampleTimeTable().getSampleTimes(MediaKind.AUDIO);
        assertEquals(46439, audioTimes[1]); // 1024 samples at 22050 Hz
        assertTrue(errors.isEmpty());
    }

    @Test
    public void samplesKeyFramesAndSeek() throws Exception {
        Mp4DemuxerApi16 demuxer = open(storage, "samples", sample);
        assertTrue(parse(demuxer));
        final List<Long> keyFrames = new ArrayList<>();
        final int[] counts = new int[2];
        // counts[0] counts samples and counts[1] end-of-stream calls; flags equal to 1,
        // MediaCodec's key-frame flag, mark key frames.
        SampleCallback callback = new SampleCallback() {
            @Override
            public void onData(byte[] data, int offset, int size, long presentationTimeUs, int flags) {
                counts[0]++;
                // Each sample is a length-prefixed NAL unit list whose first length fits the sample.
                assertTrue(ByteBuffer.wrap(data, offset, size).getInt() <= size - 4);
                if (flags == 1) {
                    keyFrames.add(presentationTimeUs);
                }
            }

            @Override
            public void onEndOfStream() {
                counts[1]++;
            }
        };
        // 21 reads: the 20 video samples, then one more that reports the end of stream.
        for (int i = 0; i < 21; i++) {
            demuxer.readSample(callback, errorListener);
        }
        assertEquals(20, counts[0]);
        assertEquals(1, counts[1]);
        // With a key frame each second, only the samples at 0 and 1000000 µs carry the flag.
        assertEquals(Arrays.asList(0L, 1000000L), keyFrames);

        // A seek lands on the key frame at or before the time; audio follows the video sample.
        demuxer.seekTo(1550000);
        // Seeking to 1550000 µs lands on the key frame at 1000000, the last one not after it.
        demuxer.start();
        assertEquals(1000000, demuxer.getSampleTime());
        final long[] audioTime = {-1};
        demuxer.readSampleData(new SampleCallback() {
            @Override
            public void onData(byte[] data, int offset, int size, long presentationTimeUs, int flags) {
                audioTime[0] = presentationTimeUs;
            }

            @Override
            public void onEndOfStream() {
            }
        }, errorListener);
        // 975238 µs is audio sample 21, at 21 × 1024 / 22050 s; sample 22 would start at about
        // 1021678 µs, after the key frame.
        assertEquals(975238, audioTime[0]);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void truncatedOrBrokenFileIsAnError() throws Exception {
        // Cut inside mdat: the scan skips to where moov would start, past the end of the file.
        assertFalse(parse(open(storage, "cut-in-data", Arrays.copyOf(sample, 500))));
        // Cut inside moov: the scan asks for the rest of the box.
        assertFalse(parse(open(storage, "cut-in-moov", Arrays.copyOf(sample, sample.length - 100))));
        assertEquals(Arrays.asList(AdErrorType.STORAGE_BROKEN_FILE_ERROR, AdErrorType.STORAGE_BROKEN_FILE_ERROR), errors);

        // A box inside moov that claims more bytes than its parent holds.
        byte[] broken = sample.clone();
        // The four bytes before a box's type are its size, so minus 4 points at the size field of
        // stsz.
        int stsz = indexOf(broken, "stsz".getBytes("US-ASCII")) - 4;
        ByteBuffer.wrap(broken).putInt(stsz, 0x10000);
        errors.clear();
        assertFalse(parse(open(storage, "broken", broken)));
        // An oversized inner box is a parse error, unlike the storage error of the truncated
        // files.
        assertEquals(Arrays.asList(AdErrorType.MOVIE_FILE_PARSE_ERROR), errors);
    }

    private static int indexOf(byte[] data, byte[] part) {
        // Linear search comparing each window of part.length bytes; -1 when part is absent.
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }
}
