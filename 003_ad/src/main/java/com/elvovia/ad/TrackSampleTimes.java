/*
 * Supplies the sample timestamps recorded for a given track id.
 */
package com.elvovia.ad;

interface TrackSampleTimes {
    long[] getSampleTimes(int trackId);
}
