/*
 * Contract for a single-track demuxer: reading samples through callbacks, querying formats, track
 * index and current sample time, seeking, starting and stopping, with readiness signalled through
 * runWhenReady.
 */
package com.elvovia.ad;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.support.annotation.Nullable;

@TargetApi(16)
interface MediaExtractor {
    void readSample(SampleCallback callback, ErrorListener sampleType);
    void readSampleData(SampleCallback callback, ErrorListener sampleType);
    MediaFormat getOutputFormat();
    MediaFormat getInputFormat();
    int getTrackIndex();
    long getSampleTime();
    void seekTo(long ts);
    void start();
    void stop();
    void runWhenReady(Runnable action, ErrorListener sampleType);
    @Nullable
    TrackSampleTimes getSampleTimeTable();
    void seekWithCallback(long ts, LoadCallback loadCallback);
}
