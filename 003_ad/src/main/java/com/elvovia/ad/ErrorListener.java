package com.elvovia.ad;

/**
 * Callback that receives one ad error type when an operation fails.
 */
interface ErrorListener {
    void onError(AdErrorType errorCode);
}
