/*
 * Parses an MP4 file for playback. runWhenReady streams the file from a ChunkReader and walks the
 * top-level box headers until the moov box is fully buffered. parseTracks then builds a
 * SampleTable and codec setup for the video and audio tracks. Afterwards readSample and
 * readSampleData each fetch one sample by byte range and advance their own index. seekTo moves the
 * video index and start lines the audio index up with it. The ready runnable must have run before
 * any read, seek or start call, because both tables are null until then.
 */
package com.elvovia.ad;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class Mp4Demuxer implements TrackSampleTimes {
    private static final String TAG = Mp4Demuxer.class.getName();

    /**
     * Serves every byte: the full read during parsing, single-sample ranges, preloads and the
     * final close.
     */
    private final ChunkReader dataSource;
    /**
     * Holds the incremental header-walk state. It is replaced when a non-zero span restarts
     * parsing and set to null once moov is parsed.
     */
    private Mp4Boxes.ParserState parser;
    private Mp4Boxes.MoovBox moov;

    /* The next sample index to extract. */
    private int videoSampleIndex = 0; //current video index;
    private int audioSampleIndex = 0; //current audio index

    /**
     * Movie duration in milliseconds, computed from mvhd in parseTracks.
     */
    private int durationMs;

    /**
     * Null until a video track with an avcC box has been parsed.
     */
    VideoTrackInfo videoTrack;

    /**
     * Built from the audio track's sample rate, channel count and esds decoder-specific bytes;
     * null until such a track is parsed.
     */
    BufferChunk audioTrack;

    private SampleTable videoTable;
    private SampleTable audioTable;
    /**
     * Guards against parsing the tracks a second time and decides whether getSampleTimeTable
     * exposes the tables.
     */
    private boolean parsed = false;

    private Reporter reporter;
    private ReporterFactory reporterFactory;

    Mp4Demuxer(ChunkReader dataSource, ReporterFactory reporterFactory) {
        this.dataSource = dataSource;
        this.reporterFactory = reporterFactory;
        this.reporter = reporterFactory.createReporter(TAG);
    }

    /**
     * Calls runnable after moov has been parsed and the tracks extracted. Failures go to
     * errorListener as MOVIE_FILE_PARSE_ERROR or as the error from a failed range read.
     */
    public final void runWhenReady(final Runnable runnable, final ErrorListener errorListener) {
        // A fresh state means each call restarts the header walk from the first delivered byte.
        parser = new Mp4Boxes.ParserState(reporterFactory);
        dataSource.readAll(new ByteChunkListener() {
            @Override
            public void onChunk(byte[] chunk, int offset, int length, int totalLength, boolean lastChunk) {

                // Mp4 parse, step 1 : Find the 'moov' box
                Mp4Boxes.ParserState state = parser;
                if (state.moov == null) {
                    ByteBufferReader queue = state.queue;
                    // The chunk is copied so that the queue owns its bytes rather than sharing the
                    // array passed in.
                    queue.buffers.add(ByteBuffer.wrap(Arrays.copyOfRange(chunk, offset, offset + length)));
                    // base counts every byte appended so far. Each stage compares it with
                    // position2() plus the bytes it is about to read, and stops if they aren't
                    // there yet.
                    queue.base += length;
                    // The first chunk moves the queue onto its first buffer so that reads can
                    // begin.
                    if (queue.bufferIndex < 0) {
                        queue.bufferIndex = 0;
                    }
                    // Walk the top-level boxes until the 'moov' box is fully buffered or more data is needed.
                    while (true) {
                        if (state.stage == Mp4Boxes.ParserState.Stage.SIZE) {
                            // headerSize adds 4 for size, 4 for type, 8 for a large size and 16
                            // for a uuid, so that BODY can subtract it from boxSize.
                            state.headerSize = 0L;
                            if (queue.base < queue.position2() + 4) {
                                // Counts the bytes still missing for the 8-byte size-plus-type
                                // header. With position2() at 100 and base at 102, it asks for 6
                                // more.
                                state.bytesNeeded = 8 + queue.position2() - queue.base;
                                break;
                            }
                            // The 32-bit size is read unsigned, so sizes above 2^31 stay positive.
                            state.boxSize = Mp4Boxes.toUnsignedLong(queue.readInt());
                            state.stage = Mp4Boxes.ParserState.Stage.TYPE;
                            state.headerSize += 4L;
                        } else if (state.stage == Mp4Boxes.ParserState.Stage.TYPE) {
                            if (queue.base < queue.position2() + 4) {
                                state.bytesNeeded = 4 + queue.position2() - queue.base;
                                break;
                            }
                            queue.read(state.boxType);
                            state.stage = Mp4Boxes.ParserState.Stage.LARGE_SIZE;
                            state.headerSize += 4L;
                        } else if (state.stage == Mp4Boxes.ParserState.Stage.LARGE_SIZE) {
                            // In ISO BMFF a size of 0 means the box runs to the end of the file.
                            // Here the walk moves to the next stage and stops for this chunk.
                            if (state.boxSize == 0L) {
                                state.stage = Mp4Boxes.ParserState.Stage.EXTENDED_TYPE;
                                state.bytesNeeded = -1;
                                break;
                            }
                            // In ISO BMFF a size of 1 means a 64-bit size follows the type.
                            if (state.boxSize == 1L) {
                                if (queue.base < queue.position2() + 8) {
                                    state.bytesNeeded = 8 + queue.position2() - queue.base;
                                    break;
                                }
                                state.boxSize = queue.readLong();
                                state.stage = Mp4Boxes.ParserState.Stage.EXTENDED_TYPE;
                                state.headerSize += 8L;
                            } else {
                                state.stage = Mp4Boxes.ParserState.Stage.EXTENDED_TYPE;
                            }
                        } else if (state.stage == Mp4Boxes.ParserState.Stage.EXTENDED_TYPE) {
                            // A uuid box carries a 16-byte extended type right after its header.
                            if (Arrays.equals(state.boxType, Mp4Boxes.ContainerBox.UUID)) {
                                if (queue.base < queue.position2() + state.extendedType.length) {
                                    state.bytesNeeded = state.extendedType.length + queue.position2() - queue.base;
                                    break;
                                }
                                queue.read(state.extendedType);
                                state.stage = Mp4Boxes.ParserState.Stage.BODY;
                                state.headerSize += 16L;
                            } else {
                                state.stage = Mp4Boxes.ParserState.Stage.BODY;
                            }
                        } else if (state.stage == Mp4Boxes.ParserState.Stage.BODY) {
                            // Absolute offset where the box ends. A 500-byte box at 100 with an
                            // 8-byte header leaves position2() at 108, so boxEnd is 108+500-8=600.
                            int boxEnd = (int) (queue.position2() + state.boxSize - state.headerSize);
                            // Only moov is parsed in full, and only once its whole body is
                            // buffered.
                            if (Arrays.equals(state.boxType, Mp4Boxes.MoovBox.typeOf(Mp4Boxes.MoovBox.class))) {
                                if (queue.base < boxEnd) {
                                    state.bytesNeeded = boxEnd - queue.base;
                                    break;
                                }
                                try {
                                    state.moov = (Mp4Boxes.MoovBox) Mp4Boxes.parseBox(queue, state.boxSize, state.boxType,
                                            state.extendedType, (int) state.headerSize, state.reporterFactory);
                                } catch (Mp4Boxes.ParseException e) {
                                    new StringBuilder("Ad parse error ").append(e.getMessage());
                                    state.bytesNeeded = -1;
                                    errorListener.onError(AdErrorType.MOVIE_FILE_PARSE_ERROR);
                                    return;
                                }
                                // moov is now set, so the code after the loop takes over.
                                state.bytesNeeded = -3;
                                break;
                            }
                            // Any other box is skipped. If its end isn't buffered yet, BODY runs
                            // again on later chunks with the same boxEnd.
                            if (queue.base < boxEnd) {
                                state.bytesNeeded = -2;
                                break;
                            }
                            queue.seek(boxEnd);
                            state.stage = Mp4Boxes.ParserState.Stage.SIZE;
                        }
                    }
                }
                // This check runs on every chunk, and parsed keeps tracks from being extracted
                // twice.
                if (!parsed && parser.moov != null) {
                    moov = parser.moov;
                    if (!parseTracks()) {
                        errorListener.onError(AdErrorType.MOVIE_FILE_PARSE_ERROR);
                        return;
                    }

                    parser = null; // throw out the parser state.
                    parsed = true;
                    runnable.run();
                    return;
                }

                // The stream ended without a complete moov, so the parser's next span decides
                // which range to read next.
                if (lastChunk) {
                    Span nextSpan;
                    StorageResult result;
                    if ((nextSpan = parser.nextSpan()) == null) {
                        // no more range to load.
                        errorListener.onError(AdErrorType.MOVIE_FILE_PARSE_ERROR);
                        return;
                    } else if (nextSpan.start == 0) {
                        // With a span starting at 0 the current parser is kept. The range is
                        // offset from totalLength + length and fed back into this same listener,
                        // so the walk resumes.
                        if (!(result = dataSource.readRange(totalLength + length,
                                (int) (totalLength + length + nextSpan.end), this, errorListener)).success) {
                            errorListener.onError(result.error);
                        }
                    } else {
                        // Any other span starts with a fresh parser before its range is read into
                        // this listener.
                        parser = new Mp4Boxes.ParserState(reporterFactory);
                        if (!(result = dataSource.readRange((int) (totalLength + length + nextSpan.start),
                                (int) (totalLength + length + nextSpan.end), this, errorListener
                        )).success) {
                            errorListener.onError(result.error);
                        }
                    }
                }
            }
        }, errorListener);
    }

    /**
     * Reads the video sample at videoSampleIndex through one range read and hands it to callback
     * with its time and sync flag, or signals end of stream.
     */
    public final void readSample(final SampleCallback callback, final ErrorListener errorListener){
        if(videoSampleIndex >= videoTable.sampleCount){
            callback.onEndOfStream();
            return;
        }
        int sampleOffset = videoTable.getSampleOffset(videoSampleIndex);
        final int sampleSize = videoTable.getSampleSize(videoSampleIndex);
        // A lookup that is out of range returns -1, and that is reported as a parse error.
        if (sampleOffset < 0 || sampleSize < 0) {
            errorListener.onError(AdErrorType.MOVIE_FILE_PARSE_ERROR);
            return;
        }
        // The buffer holds the whole sample, and chunks are appended in the order they arrive.
        final ByteBuffer buffer = ByteBuffer.allocate(sampleSize);
        StorageResult result = dataSource.readRange(sampleOffset, sampleOffset + sampleSize, new ByteChunkListener(){
            @Override
            public void onChunk(byte[] data, int offset, int length, int totalLength, boolean lastChunk) {
                // Accumulate the chunks until the whole sample has been read.
                buffer.put(data, offset, length);
                // The index advances only after the last chunk, so a second call before onData
                // re-reads the same sample.
                if(lastChunk) {
                    callback.onData(buffer.array(), buffer.arrayOffset(), sampleSize, videoTable.getSampleTimeUs(videoSampleIndex), videoTable.isSyncSample(videoSampleIndex));
                    ++videoSampleIndex;
                }
            }
        }, errorListener);
        if(!result.success){
            errorListener.onError(result.error);
        }
    }

    /**
     * Audio counterpart of readSample, using audioTable and audioSampleIndex.
     */
    public final void readSampleData(final SampleCallback callback, final ErrorListener errorListener){
        if(audioSampleIndex >= audioTable.sampleCount){
            callback.onEndOfStream();
            return;
        }
        int sampleOffset = audioTable.getSampleOffset(audioSampleIndex);
        final int sampleSize = audioTable.getSampleSize(audioSampleIndex);
        if (sampleOffset < 0 || sampleSize < 0) {
            errorListener.onError(AdErrorType.MOVIE_FILE_PARSE_ERROR);
            return;
        }
        final ByteBuffer buffer = ByteBuffer.allocate(sampleSize);
        StorageResult result = dataSource.readRange(sampleOffset, sampleOffset + sampleSize, new ByteChunkListener(){
            @Override
            public void onChunk(byte[] data, int offset, int length, int totalLength, boolean lastChunk) {
                // Accumulate the chunks until the whole sample has been read.
                buffer.put(data, offset, length);
                if(lastChunk) {
                    callback.onData(buffer.array(), buffer.arrayOffset(), sampleSize, audioTable.getSampleTimeUs(audioSampleIndex), audioTable.isSyncSample(audioSampleIndex));
                    ++audioSampleIndex;
                }
            }
        }, errorListener);
        if(!result.success){
            errorListener.onError(result.error);
        }
    }

    /**
     * Moves only the video index, to the sample findSampleIndex picks. Call start afterwards so
     * that audio follows.
     */
    public final void seekTo(long videoTimeUs) {
        videoSampleIndex = videoTable.findSampleIndex(videoTimeUs);
    }

    /**
     * Sets the audio index from the time of the current video sample, so it belongs after seekTo.
     */
    public final void start(){
        long videoSampleTime = videoTable.getSampleTimeUs(videoSampleIndex);
        audioSampleIndex = audioTable.findSampleIndex(videoSampleTime);
    }

    public final void stop(){
        dataSource.close();
    }

    /**
     * Returns durationMs from mvhd.
     */
    public final int getTrackIndex() {
        return durationMs;
    }

    /**
     * Time of the next video sample in microseconds, or -1 past the last one.
     */
    public final long getSampleTime() {
        return videoTable.getSampleTimeUs(videoSampleIndex);
    }

    public final TrackSampleTimes getSampleTimeTable(){
        if(parsed){
            return this;
        }
        else {
            return null;
        }
    }

    /**
     * Asks the source to preload far enough to cover the sample at timeUs in both tracks. The
     * target is the larger of the two end offsets, and 0 when neither table exists.
     */
    public final void seekWithCallback(long timeUs, LoadCallback callback) {
        int offset = 0;
        if (this.videoTable != null) {
            offset = Math.max(0, this.videoTable.getOffsetAt(timeUs));
        }
        if (this.audioTable != null) {
            offset = Math.max(offset, this.audioTable.getOffsetAt(timeUs));
        }
        dataSource.preload(offset, callback);
    }

    /**
     * Returns the first direct child of the given class, or null. Grandchildren are not searched,
     * which is why callers step down one level at a time.
     */
    private static <T> T findBox(Mp4Boxes.ContainerBox box, Class<T> clazz) {
        for (Mp4Boxes.ContainerBox child : box.children) {
            if (clazz.isInstance(child)) {
                return (T) child;
            }
        }
        return null;
    }

    /**
     * Same search over a descriptor's direct children.
     */
    private static <T> T findDescriptor(Mp4Boxes.EsdsBox.Descriptor box, Class<T> clazz) {
        for (Mp4Boxes.EsdsBox.Descriptor child : box.children) {
            if (clazz.isInstance(child)) {
                return (T) child;
            }
        }
        return null;
    }

    /**
     * Per-track lookup built from an stbl box. It maps each sample index to its chunk, byte
     * offset, size, time in microseconds and sync flag.
     */
    private static final class SampleTable {
        private final Mp4Boxes.CttsBox compositionOffsets;  /* can be null! */
        private final Mp4Boxes.StszBox sampleSizes;
        private final Mp4Boxes.Stz2Box compactSizes;
        final int sampleCount;  /* value always available */
        private final long timescale;
        /**
         * Start time of each sample in microseconds, indexed from 0.
         */
        private final long[] sampleTimesUs;
        private final long[] syncSamples;  /* can be null; (1..N) */
        private final int[] sampleChunks;  /* value available; 0..M */
        private final Mp4Boxes.StcoBox chunkOffsets32;
        private final Mp4Boxes.Co64Box chunkOffsets64;
        private Reporter reporter;

        SampleTable(long timescale, Mp4Boxes.StblBox stblBox, Reporter reporter) {
            this.reporter = reporter;
            this.timescale = timescale;
            compositionOffsets = findBox(stblBox, Mp4Boxes.CttsBox.class); // can be null!
            sampleSizes = findBox(stblBox, Mp4Boxes.StszBox.class);
            compactSizes = findBox(stblBox, Mp4Boxes.Stz2Box.class);
            Mp4Boxes.StssBox syncBox = findBox(stblBox, Mp4Boxes.StssBox.class); // can be null!
            chunkOffsets32 = findBox(stblBox, Mp4Boxes.StcoBox.class);
            chunkOffsets64 = findBox(stblBox, Mp4Boxes.Co64Box.class);
            // sampleCount comes from stsz if present, else the length of stz2's table, else 0.
            sampleCount = this.sampleSizes != null ?
                    this.sampleSizes.sampleCount : this.compactSizes != null ?
                    this.compactSizes.sizes.length : 0;
            sampleChunks = new int[sampleCount];
            int ctts_entry_idx = 0;
            int chunk_count = 0;
            int samples_left = 0;
            int sample_per_chunk = 0;
            for (int sample = 0; sample < sampleCount; sample++) {
                // A new run begins once samples_left is used up. Without compositionOffsets every
                // sample keeps chunk 0. Entries (firstChunk 1, 2 per chunk) and (firstChunk 3, 1
                // per chunk) give samples 0–5 the chunks 0,0,1,1,2,3.
                if (samples_left <= 0 && compositionOffsets != null) {
                    if (compositionOffsets.entries.size() > ctts_entry_idx
                            && compositionOffsets.entries.get(ctts_entry_idx).firstChunk <= chunk_count + 2) {
                        Mp4Boxes.CttsBox.CttsEntry entry = compositionOffsets.entries.get(ctts_entry_idx);
                        chunk_count = entry.firstChunk - 1; // 1=> 0, 2=> 1, ...
                        samples_left = sample_per_chunk = entry.samplesPerChunk;
                        ctts_entry_idx += 1;
                    } else {
                        chunk_count += 1;
                        samples_left = sample_per_chunk;
                    }
                }
                sampleChunks[sample] = chunk_count;
                samples_left = samples_left - 1;
            }

            Mp4Boxes.SttsBox timeSttsBox = findBox(stblBox, Mp4Boxes.SttsBox.class);
            sampleTimesUs = new long[sampleCount];
            int timeIndex = 0;
            long timeUsSum = 0;
            if (timeSttsBox != null) {
                for (Mp4Boxes.SttsBox.SttsEntry sttsEntry : timeSttsBox.entries) {
                    // Samples past those covered by the stts entries keep time 0.
                    for (int i = 0; i < sttsEntry.count && timeIndex < sampleCount; i++) {
                        // The running tick sum is converted to microseconds. With timescale 90000
                        // and delta 3000, the second sample lands at 3000*1000000/90000 = 33333.
                        sampleTimesUs[timeIndex] = timeUsSum * (1000 * 1000) / this.timescale;
                        timeUsSum += sttsEntry.delta;
                        timeIndex += 1;
                    }
                }
            }

            // The stss entries are copied into a long array so that LongArraySearch can scan them.
            if (syncBox != null) {
                int length = syncBox.entries.size();
                syncSamples = new long[length];
                for (int i = 0; i < length; i++) {
                    syncSamples[i] = syncBox.entries.get(i);
                }
            } else {
                syncSamples = null;
            }
        }

        /**
         * The chunk offset plus the sizes of the earlier samples in the same chunk. Samples of 100
         * and 200 bytes ahead of this one in a chunk at 5000 give 5300.
         */
        final int getSampleOffset(int index) {
            int chunkOffset = sampleChunks[index];
            int rangeOffset = 0;
            // This walk relies on a chunk's samples having consecutive indexes.
            for (int prev = index - 1; prev >= 0; prev--) {
                if (sampleChunks[prev] != chunkOffset) {
                    break;
                }
                rangeOffset += getSampleSize(prev);
            }
            if (chunkOffset == -1) {
                return -1;
            } else if (chunkOffsets32 != null) {
                // A chunk index past the offset table gives -1, which readSample reports as a
                // parse error.
                if (chunkOffsets32.offsets.size() <= chunkOffset) {
                    return -1;
                } else {
                    return chunkOffsets32.offsets.get(chunkOffset) + rangeOffset;
                }
            } else {
                // Without stco the table must have come with co64.
                assert this.chunkOffsets64 != null;
                if (chunkOffsets64.offsets.size() <= chunkOffset) {
                    return -1;
                } else {
                    return chunkOffsets64.offsets.get(chunkOffset) + rangeOffset;
                }
            }
        }

        final int getSampleSize(int index) {
            if (this.sampleSizes != null) {
                if (index >= this.sampleSizes.sampleCount) {
                    return -1;
                } else {
                    // A non-zero stsz sampleSize means every sample has that size and the
                    // per-sample table is not consulted.
                    return sampleSizes.sampleSize == 0 ? this.sampleSizes.sizes[index] : this.sampleSizes.sampleSize;
                }
            } else {
                assert this.compactSizes != null;
                if (index >= this.compactSizes.sizes.length) {
                    return -1;
                } else {
                    return this.compactSizes.sizes[index];
                }
            }
        }

        final long getSampleTimeUs(int index) {
            if (this.sampleTimesUs.length <= index) {
                return -1;
            } else {
                return this.sampleTimesUs[index];
            }
        }

        /**
         * @param index sample index
         * @return 1 for a sync sample, 0 otherwise, 4 past the last sample
         */
        final int isSyncSample(int index) {
            if (this.sampleCount <= index) {
                return 4;
            } else if (this.syncSamples == null) {
                return 1;
            } else {
                // stss numbers samples from 1, hence index + 1.
                int position = LongArraySearch.findIndex(syncSamples, index + 1);
                if (syncSamples[position] == index + 1) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
        /**
         * Turns a time into a sample index. With a sync table the result is the sync sample that
         * LongArraySearch.findIndex chooses, so playback can start on it.
         */
        final int findSampleIndex(long timeUs) {
            int index = LongArraySearch.findIndex(sampleTimesUs, timeUs);
            if (index < 0) {
                index = 0;
            }
            if(syncSamples == null) {
                return index;
            } else {
                // Index 0 is returned without consulting the sync table.
                if (index <= 0) {
                    return 0;
                } else {
                    int syncTableIndex = LongArraySearch.findIndex(syncSamples, index + 1);
                    if (syncTableIndex < 0) {
                        syncTableIndex = 0;
                    }
                    // Converts the 1-based stss number back to a 0-based index.
                    return (int) (syncSamples[syncTableIndex] - 1);
                }
            }
        }

        /**
         * Returns the end offset of the sample found for timeUs, i.e. its offset plus size, or 0
         * if the search gives a negative index.
         */
        final int getOffsetAt(long timeUs) {
            int index = LongArraySearch.findIndex(sampleTimesUs, timeUs);
            if (index < 0) {
                return 0;
            } else {
                return getSampleOffset(index) + getSampleSize(index);
            }
        }

    }

    /**
     * Returns the table's own array rather than a copy. The result is null for a missing track or
     * an unknown kind.
     */
    @Override
    public final long[] getSampleTimes(int kind) {
        if (kind == MediaKind.AUDIO) {
            return audioTable != null ? audioTable.sampleTimesUs : null;
        } else if (kind == MediaKind.VIDEO) {
            return videoTable != null ? videoTable.sampleTimesUs : null;
        } else {
            return null;
        }
    }

    /**
     * Extract 'video' / 'audio' tracks data from moov boxes
     * @return true when parsing succeeded otherwise false
     */
    private boolean parseTracks() {
        // Fills durationMs and, for each vide or soun track, the matching table and codec setup.
        // The first missing box makes it return false.
        if (moov == null) {
            return false;
        }

        Mp4Boxes.MvhdBox header = findBox(moov, Mp4Boxes.MvhdBox.class);
        if (header != null) {
            // For example, duration 450000 with timescale 90000 gives 5000 ms.
            this.durationMs = (int) (header.duration * 1000L / header.timescale);
        } else {
            return false;
        }
        // enumerate the media.
        List<Mp4Boxes.TrakBox> trakBoxes = new ArrayList<>();
        for (Mp4Boxes.ContainerBox child : moov.children) {
            if (child instanceof Mp4Boxes.TrakBox) {
                trakBoxes.add((Mp4Boxes.TrakBox) child);
            }
        }
        // Every trak needs mdia and hdlr, even one that is neither video nor audio, or the whole
        // parse fails.
        for (Mp4Boxes.TrakBox trakBox : trakBoxes) {
            Mp4Boxes.MdiaBox mediaBox = findBox(trakBox, Mp4Boxes.MdiaBox.class);
            if (mediaBox == null) {
                return false;
            }
            Mp4Boxes.MdhdBox mediaHeader = findBox(mediaBox, Mp4Boxes.MdhdBox.class);
            Mp4Boxes.HdlrBox handler = findBox(mediaBox, Mp4Boxes.HdlrBox.class);
            if (handler == null) {
                return false;
            }
            // NOTE: Parsing codec information from stbl/stsd (StsdBox) depends on its track/media type.
            if (Arrays.equals(handler.handlerType, "vide".getBytes())) {
                Mp4Boxes.MinfBox mediaInfoBox = findBox(mediaBox, Mp4Boxes.MinfBox.class);
                if (mediaInfoBox == null) {
                    return false;
                }
                Mp4Boxes.StblBox sampleTableBox = findBox(mediaInfoBox, Mp4Boxes.StblBox.class);

                if (mediaHeader == null) {
                    return false;
                }
                if (sampleTableBox == null) {
                    return false;
                }
                // The table is assigned before the codec checks below, so it stays set even if one
                // of them then returns false.
                videoTable = new SampleTable(mediaHeader.timescale, sampleTableBox, this.reporter);

                Mp4Boxes.StsdBox sampleTableDescriptionBox = findBox(sampleTableBox, Mp4Boxes.StsdBox.class);
                if (sampleTableDescriptionBox == null) {
                    return false;
                }
                Mp4Boxes.VideoSampleEntry sampleEntry = findBox(sampleTableDescriptionBox, Mp4Boxes.VideoSampleEntry.class);
                if (sampleEntry == null) {
                    return false;
                }

                Mp4Boxes.AvcConfigBox avcBox = findBox(sampleEntry, Mp4Boxes.AvcConfigBox.class);
                if (avcBox == null) {
                    return false;
                }
                // Only the first SPS is used, prefixed with the 00 00 00 01 start code as the
                // H.264 codec setup expects.
                ByteBuffer csd0 = ByteBuffer.allocate(4 + avcBox.sps[0].length);
                csd0.put(new byte[] {0, 0, 0, 1});
                csd0.put(avcBox.sps[0]);
                // Rewinding leaves position 0, so readers see the whole buffer.
                csd0.rewind();

                ByteBuffer csd1 = ByteBuffer.allocate(4 + avcBox.pps[0].length);
                csd1.put(new byte[] {0, 0, 0, 1});
                csd1.put(avcBox.pps[0]);
                csd1.rewind();
                this.videoTrack = new VideoTrackInfo(sampleEntry.width, sampleEntry.height, csd0, csd1, avcBox.profile, avcBox.level);
            }
            if (Arrays.equals(handler.handlerType, "soun".getBytes())) {
                Mp4Boxes.MinfBox mediaInfoBox = findBox(mediaBox, Mp4Boxes.MinfBox.class);
                if (mediaInfoBox == null) {
                    return false;
                }
                Mp4Boxes.StblBox sampleTableBox = findBox(mediaInfoBox, Mp4Boxes.StblBox.class);

                if (mediaHeader == null) {
                    return false;
                }
                if (sampleTableBox == null) {
                    return false;
                }
                this.audioTable = new SampleTable(mediaHeader.timescale, sampleTableBox, this.reporter);

                Mp4Boxes.StsdBox sampleTableDescriptionBox = findBox(sampleTableBox, Mp4Boxes.StsdBox.class);
                if (sampleTableDescriptionBox == null) {
                    return false;
                }
                Mp4Boxes.AudioSampleEntry sampleEntry = findBox(sampleTableDescriptionBox, Mp4Boxes.AudioSampleEntry.class);
                if (sampleEntry == null) {
                    return false;
                }

                Mp4Boxes.EsdsBox esdsBox = findBox(sampleEntry, Mp4Boxes.EsdsBox.class);
                if (esdsBox == null) {
                    return false;
                }
                // The audio config is found by stepping from the ES descriptor to DecoderConfig to
                // DecoderSpecificInfo.
                Mp4Boxes.EsdsBox.DecoderConfig decoderConfig = findDescriptor(esdsBox.esDescriptor, Mp4Boxes.EsdsBox.DecoderConfig.class);
                if (decoderConfig == null) {
                    return false;
                }

                Mp4Boxes.EsdsBox.DecoderSpecificInfo decoderSpecificInfo = findDescriptor(decoderConfig, Mp4Boxes.EsdsBox.DecoderSpecificInfo.class);
                if (decoderSpecificInfo == null) {
                    return false;
                }
                this.audioTrack = new BufferChunk(sampleEntry.sampleRate, sampleEntry.channelCount, ByteBuffer.wrap(decoderSpecificInfo.data));
            }
        }
        return true;
    }

}
