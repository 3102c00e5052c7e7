/*
 * Callbacks for a load's start and progress, and each page's start, completion, cancellation,
 * error or failure.
 */
package com.elvovia.ad;

interface StatusListener {
    void onLoadStarted();
    void onPageStarted(int mode);
    void onProgress(int progress);
    void onPageLoaded(int mode);
    void onPageCancelled(int mode);
    void onPageError(int mode, ChainedException e);
    void onPageFailed(int mode);
}
