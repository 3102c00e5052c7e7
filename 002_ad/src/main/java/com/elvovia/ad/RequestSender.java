package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Interface to send requests.
 */
interface RequestSender {
    /**
     * Interface to receive the result of content fetch request.
     */
    interface ContentFetchListener {
        /**
         * Called when successfully received the content config.
         */
        void onContentSuccess(Content content);

        /**
         * Called when successfully received the content resources.
         */
        void onContentResourceSuccess(Content content);

        /**
         * Called when some error occurred.
         */
        void onError(FiveAdListener.ErrorCode errorCode);
    }

    /**
     * Initializes this RequestSender.
     *
     */
    void initialize(Context context);

    /**
     * Sends pending requests if they are not sent successfully.
     */
    void sendPendingRequests();

    /**
     * Sends error report.
     */
    void reportError(
            @Nullable String slotId,
            FiveAdListener.ErrorCode errorCode, @Nullable String errorMessage,
            @Nullable AdData ad, @Nullable FiveAdFormat renderFormat,
            @Nullable Long contentServerResponseTime,
            @Nullable Boolean retry, @Nullable Integer retryCount);

    /**
     * Sends an ad request.
     */
    void sendAdRequest(
            AdData ad,
            FiveAdFormat f,
            String slotId,
            long timestampMs,
            boolean playerInfo_soundEnabled,
            int playerInfo_numAdsInSession,
            AdEventType adEventType,
            ScreenMode screenMode,
            @Nullable Map<String, String> extraCallbackValues);

    /**
     * Asynchronously sends beacon URLs.
     */
    void sendBeaconUrl(String url);

    /**
     * Send MediaUserAttribute.
     */
    void sendMediaUserAttributes(List<FiveAd.MediaUserAttribute> list, Runnable onCompleted);
}
