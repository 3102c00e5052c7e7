package com.elvovia.ad;

/**
 * Checks whether the samples of a track are buffered far enough ahead.
 */
final class KeyFrameChecker {

    private final MediaExtractorThread parser;
    private int trackIndex;

    KeyFrameChecker(MediaExtractorThread parser, int trackIndex) {
        this.parser = parser;
        this.trackIndex = trackIndex;
    }

    /**
     * Looks up the sample at {@code positionUs} and checks the sample two steps after it.
     *
     * @return true if there are no sample times yet, or if that sample is at most
     * {@code maxAvailableUs} and later than {@code minimumUs}; false otherwise.
     */
    final boolean isBufferedAt(long maxAvailableUs, long positionUs, long minimumUs) {
        // No ad loaded yet counts the same as no sample times: reported as buffered.
        TrackSampleTimes st = parser.holder.ad != null ? parser.holder.ad.getSampleTimeTable() : null;

        if (st == null) {
            // no sample times are available yet
            return true;
        } else {
            long[] arrForTrack = st.getSampleTimes(trackIndex);
            // Sample times exist, but none for this track: reported as not buffered.
            if (arrForTrack == null) {
                return false;
            } else {
                int idx = LongArraySearch.findIndex(arrForTrack, positionUs);
                // Fewer than two samples after idx gives false, so the tail of a track never reads
                // as buffered.
                if (idx + 2 < arrForTrack.length && arrForTrack[idx + 2] <= maxAvailableUs && arrForTrack[idx + 2] > minimumUs) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

}
