/*
 * Adds Android MediaFormat output on top of Mp4Demuxer. It builds a video/avc format and an AAC
 * format from the parsed tracks, then caches each one.
 */
package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.MediaFormat;

@TargetApi(16)
final class Mp4DemuxerApi16 extends Mp4Demuxer implements TrackSampleTimes, MediaExtractor {
    private MediaFormat videoFormat, audioFormat;

    Mp4DemuxerApi16(ChunkReader dataSource) {
        // Reporters come from a new ReleasableFactoryImpl.
        super(dataSource, new ReleasableFactoryImpl());
    }

    @Override
    public MediaFormat getOutputFormat() {
        // The format is built once, and only after a video track exists; before that the result is
        // null.
        if (videoFormat == null) {
            VideoTrackInfo track = this.videoTrack;
            if (track == null) {
                return null;
            }
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", track.width, track.height);
            format.setByteBuffer("csd-0", track.csd0);
            format.setByteBuffer("csd-1", track.csd1);
            format.setInteger("profile", track.profile);
            format.setInteger("level", track.level);
            videoFormat = format;
        }
        return videoFormat;
    }

    @Override
    public MediaFormat getInputFormat() {
        if (audioFormat == null) {
            BufferChunk track = this.audioTrack;
            if (track == null) {
                return null;
            }
            // createAudioFormat takes the sample rate and then the channel count, read here from
            // the track's offset and size fields.
            MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", track.offset, track.size);  // android API 16+
            format.setByteBuffer("csd-0", track.data);
            audioFormat = format;
        }
        return audioFormat;
    }

}
