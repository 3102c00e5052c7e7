package com.elvovia.ad;

/**
 * The outcome of AdSelector.requestAd: a cached ad ready to show, or the reason there is none.
 */
interface AdLoadListener {
    void onAdLoaded(ResourceSession session);

    void onError(AdErrorType errorType);
}
