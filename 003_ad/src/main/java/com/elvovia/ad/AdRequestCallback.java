package com.elvovia.ad;

/**
 * The outcome of AdController.loadAd: the ad the server picked, or why none was picked.
 */
interface AdRequestCallback {
    void onAdSelected(CcId adId);

    void onError(AdErrorType errorType);
}
