package com.elvovia.ad;

/**
 * Told by the video renderer, at the position it has rendered to, that the samples to render next
 * have not been fed to the decoder yet.
 */
interface ProgressListener {
    void onProgress(long positionUs);
}
