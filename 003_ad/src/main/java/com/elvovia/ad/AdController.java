package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Ad loading and server reporting. In the implementation every method except initialize returns at
 * once. The work runs on a new thread or a worker queue, so results arrive later through
 * callbacks. sendUserAttributes runs onSuccess only after an HTTP 200 response.
 */
interface AdController {

    // Initial controller setup.
    public void initialize(Context context);

    // Queue the config fetch on the main worker queue.
    void start();

    // Try to load an ad from `slots`.
    // The `callback` is called either with the selected ad or with an error state.
    // The `callback` is called on a background thread.
    void loadAd(FiveAdFormat fiveAdType, String requestId, List<Pair> slots,
                AdRequestCallback callback);

    // Report an error condition.
    public void reportAdRequest(
            @Nullable RequestId requestId,
            @Nullable String requestTimestamp,
            AdErrorType errorType,
            @Nullable String errorMessage,
            @Nullable ResourceSession ad,
            @Nullable FiveAdFormat format,
            @Nullable Long retryTime,
            @Nullable Boolean isVast,
            @Nullable Integer elapsed);

    // Report an ad event to the server.
    void reportImpression(
            ResourceSession ad,
            FiveAdFormat format,
            RequestId requestId,
            String timestamp,
            long laskErrorCode,
            boolean isVast,
            int position,
            TrackingEventType eventType,
            ScreenMode playMode,
            @Nullable Map<String, String> data);

    // Loads the URL in a background thread.
    public void reportClick(String url);

    // Send `attributes` to the server.
    public void sendUserAttributes(List<FiveAd.MediaUserAttribute> attributes, Runnable onSuccess);
}
