/*
 * Drives the ad SDK's requests to the server and restores its saved state from storage. initialize
 * first runs checkStorage, which loads cached ads, media config, sound settings and scores, then
 * sets up Moat tracking and starts the three task queues. Later calls post tasks: ConfigFetchTask
 * refreshes ads and settings on adQueue, impression and attribute requests also run on adQueue,
 * and beacons run on beaconQueue. Failed requests re-post themselves through RetryableTask. The
 * media config, sound settings and last error live in AtomicReferences passed in by the caller, so
 * updates made here are visible to the other holders of those references.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

final class RequestSenderImpl implements RequestSender {
    private static final String TAG = RequestSender.class.toString();

    final AdRequestEncoder requestBuilder;
    private final AdResponseParser assetManager;
    private final AdStorage storage;
    private final AdCache configStore;
    private final AdPolicy policy;
    /**
     * Filled from storage during checkStorage and replaced by every successful config fetch.
     */
    private final AtomicReference<MediaConfig> mediaConfigRef;
    private final AtomicReference<SoundSettings> adConfigRef;
    private final ScoreStore scoreStore;
    private final AdProvider adProvider;
    private final AdAssetLoader assetLoader;
    private final TaskRunner adQueue; // ConfigFetchTask, ImpressionRequestTask
    private final TaskRunner beaconQueue; // SimpleRequestTask
    private final TaskRunner configQueue;
    /**
     * Written when the storage check fails or a config fetch fails; nothing in this class clears
     * it.
     */
    private final AtomicReference<FiveAdListener.ErrorCode> lastError;

    public RequestSenderImpl(AdRequestEncoder requestBuilder,
                             AdResponseParser assetManager,
                             AdStorage storage,
                             AdCache configStore,
                             AdPolicy policy,
                             AtomicReference<MediaConfig> mediaConfigRef,
                             AtomicReference<SoundSettings> adConfigRef,
                             ScoreStore scoreStore,
                             AdProvider adProvider,
                             AdAssetLoader assetLoader,
                             TaskRunner adQueue,
                             TaskRunner beaconQueue,
                             TaskRunner configQueue,
                             AtomicReference<FiveAdListener.ErrorCode> lastError) {
        this.requestBuilder = requestBuilder;
        this.assetManager = assetManager;
        this.storage = storage;
        this.configStore = configStore;
        this.policy = policy;
        this.mediaConfigRef = mediaConfigRef;
        this.adConfigRef = adConfigRef;
        this.scoreStore = scoreStore;
        this.adProvider = adProvider;
        this.assetLoader = assetLoader;
        this.adQueue = adQueue;
        this.beaconQueue = beaconQueue;
        this.configQueue = configQueue;
        this.lastError = lastError;
    }

    /**
     * ストレージチェックを走らせ、メモリ上に一時的にload
     * そして各キューを走らせる
     */
    @Override
    public void initialize(Context appContext) {
        // The storage check has to run first, because it may load the MediaConfig that decides
        // below whether Moat tracking is on.
        final VoidResult storageResult = checkStorage();

        // 各インスタンス初期化時にMoatTrackerをInitializeする

        boolean trackingEnabled = false;
        // Tracking stays off unless the config, its third-party feature and the Moat config are
        // all non-null.
        MediaConfig config = mediaConfigRef.get();
        if(config != null &&
                config.thirdPartyMediaFeature != null &&
                config.thirdPartyMediaFeature.moatMediaConfig != null){
            trackingEnabled = config.thirdPartyMediaFeature.moatMediaConfig.enabled;
        }
        MoatTracker.init(appContext, trackingEnabled);

        // When storage fails, no queue is started and only STORAGE_ERROR is recorded.
        if (storageResult.succeeded) {
            adQueue.start2();
            // If different, beaconQueue must also be started.
            if (adQueue != beaconQueue) {
                beaconQueue.start2();
            }
            configQueue.start2();
        }
        else {
            lastError.set(FiveAdListener.ErrorCode.STORAGE_ERROR);
        }
    }

    @Override
    public void sendPendingRequests() {
        adQueue.postLast(new ConfigFetchTask());
        adQueue.wakeAll();
    }

    @Override
    public void reportError(final @Nullable String slotId,
                            final FiveAdListener.ErrorCode errorCode,
                            final @Nullable String description,
                            final @Nullable AdData ad,
                            final @Nullable FiveAdFormat adFormatTypeCode,
                            final @Nullable Long timestampMs,
                            final @Nullable Boolean soundOn,
                            final @Nullable Integer adPlayCount) {
        // Each report gets its own new thread, outside the task queues; it is sent once and the
        // response is ignored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The built message goes to getAdForSlot as its URL argument and is sent as a
                // POST; a null description becomes the text "null" in the body.
                String message = requestBuilder.buildErrorJson(slotId, errorCode, ad, adFormatTypeCode, timestampMs, adPlayCount);
                String body = description + "";
                adProvider.getAdForSlot(message, body);
            }
        }).start();
    }

    @Override
    public void sendAdRequest(AdData ad,
                              FiveAdFormat format,
                              String adFeederOverridableSlotId,
                              long impressionTimestampMs,
                              boolean soundOn,
                              int adInstanceSequenceNumber,
                              AdEventType eventType,
                              ScreenMode screenMode,
                              @Nullable Map<String, String> metricsValuesMap) {
        // Copying into a new map keeps the caller's map unchanged; any caller keys named bc, tp or
        // sm are overwritten below.
        final Map<String, String> params = new HashMap<>();
        if(metricsValuesMap != null) {
            for(Map.Entry<String, String> kvp: metricsValuesMap.entrySet()){
                params.put(kvp.getKey(), kvp.getValue());
            }
        }
        // Only REDIRECT adds bc=1; every other event type sends just tp and sm.
        switch (eventType){
            case REDIRECT:
                params.put("bc", "1");
                break;
        }
        params.put("tp", String.valueOf(eventType.code));
        params.put("sm", String.valueOf(screenMode.value));

        // adInstanceSequenceNumber is stored as the task's attempt field and passed on to
        // buildRequestJson.
        adQueue.postLast(new ImpressionRequestTask(
                "bc",
                ad, format, adFeederOverridableSlotId, impressionTimestampMs, soundOn, adInstanceSequenceNumber, params)
            );
        adQueue.wakeCurrent();
    }

    @Override
    public void sendBeaconUrl(String url) {
        beaconQueue.postLast(new SimpleRequestTask(url));
        beaconQueue.wakeAll();
    }

    @Override
    public void sendMediaUserAttributes(final List<FiveAd.MediaUserAttribute> attributes,
                                        final Runnable onSuccess) {
        // A failed attribute send re-posts itself at the head of adQueue, ahead of work already
        // waiting; onSuccess runs only after an OK response.
        adQueue.postLast(new RetryableTask(adQueue, onSuccess) {
            @Override
            public String getUrl() {
                // The encoded attributes are returned as the value that RetryableTask passes to
                // getAd.
                return requestBuilder.toAttributesJson(attributes);
            }
            @Override
            public void enqueue() {
                queue.postFirst(this);
            }
        });
        adQueue.wakeCurrent();
    }

    /**
     * Runs the steps in a fixed order: base directory, version reset, cached ad responses, media
     * config, user config, mutable metadata; the first failure returns its error and skips the
     * rest.
     */
    private VoidResult checkStorage() {
        // ベースの広告保存ディレクトリの生成
        final AdResult createResult = storage.createDirectory();
        if (!createResult.succeeded) {
            return VoidResult.failure(createResult.errorCode);
        }

        // Delete all files under the base directory if necessary.
        final AdResult resetResult = storage.resetIfVersionChanged();
        if (!resetResult.succeeded) {
            return VoidResult.failure(resetResult.errorCode);
        }

        // 広告リクエストで返ってきたAdResponseをストレージから取得
        final AdResult responsesResult = storage.loadAdResponses();
        if (!responsesResult.succeeded) {
            return VoidResult.failure(responsesResult.errorCode);
        }

        // A successful load is cast to AdResponse here.
        AdResponse response = (AdResponse) responsesResult.value;
        // For each cached ad: an ad the policy rejects has its files deleted and is not cached; an
        // ad whose files exist is put into configStore if its resources save, else its files are
        // deleted; an ad without files is added last.
        if (response.ads != null) {
            // iterate AdData
            for (final AdData ad : response.ads) {
                // 受け取っている広告が表示可能かどうかを判定して
                if (!policy.isAdAvailable(ad)) {
                    // 表示できない広告のファイルを削除しておく
                    storage.deleteAdFiles(ad);
                    continue;
                }

                // 広告のファイルが存在するかどうか確認する
                // 存在したらその広告のキャッシュ情報を追加する
                if (storage.hasAdFiles(ad)) {
                    if (storage.saveAdResources(ad).succeeded) {
                        configStore.put(ad);
                        continue;
                    }
                    else {
                        storage.deleteAdFiles(ad);
                        continue;
                    }
                }
                // add only if not in storage
                configStore.addLast(ad);
            }
        }

        final AdResult mediaConfigResult = storage.loadMediaConfig();
        if (!mediaConfigResult.succeeded) {
            return VoidResult.failure(mediaConfigResult.errorCode);
        }
        // A JSON error in the stored config leaves mediaConfigRef as it was, and the remaining
        // steps still run.
        try {
            final MediaConfig setting = assetManager.parseSettings((String) mediaConfigResult.value);
            mediaConfigRef.set(setting);
        }
        catch (JSONException exc) {
            // a broken MediaConfig is ignored
        }

        final AdResult userConfigResult = storage.loadUserConfig();
        if (!userConfigResult.succeeded) {
            return VoidResult.failure(userConfigResult.errorCode);
        }
        // The stored user config is parsed into SoundSettings with no error handling here.
        final SoundSettings adConfig = SoundSettings.parse((String) userConfigResult.value);
        adConfigRef.set(adConfig);

        final AdResult metaDataResult = storage.loadMutableMetaData();
        if (!metaDataResult.succeeded) {
            return VoidResult.failure(metaDataResult.errorCode);
        }
        scoreStore.load((String) metaDataResult.value);
        // キャッシュにある広告のId群以外をscoreStoreから削除
        scoreStore.removeUnused(configStore.getCachedIds());
        scoreStore.toString();
        return VoidResult.success();
    }


    /**
     * Fetches ads and settings from the server, sending the ids already cached, and applies the
     * response: tracker operations, ad scores, saved settings and metadata, and each available new
     * ad. It repeats the fetch at most once.
     */
    private class ConfigFetchTask implements Runnable {
        private AdResult<AdResponse> fetchConfig(Collection<CcId> ids) {
            // The encoded id list is the value passed to getAd as its URL.
            final String message = requestBuilder.toJsonArray(ids);
            final HttpResponse response = adProvider.getAd(message);
            if (!response.valid) {
                return AdResult.failure(FiveAdListener.ErrorCode.NETWORK_ERROR);
            }
            else if (response.statusCode == HttpStatusCodes.FORBIDDEN) {
                return AdResult.failure(FiveAdListener.ErrorCode.BAD_APP_ID);
            }
            else if (response.statusCode != HttpStatusCodes.OK) {
                return AdResult.failure(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            // The body may arrive as text or as bytes. Bytes are decoded with
            // Utf8Constants.UTF_8.
            final String body = response.body != null ? response.body : response.bodyBytes != null ? new String(response.bodyBytes, Utf8Constants.UTF_8) : null;
            // A body missing in both forms is INTERNAL_ERROR, while an empty body is NO_FILL,
            // meaning the server returned nothing to show.
            if (body == null) {
                return AdResult.failure(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            if (body.isEmpty()) {
                return AdResult.failure(FiveAdListener.ErrorCode.NO_FILL);
            }

            try {
                final AdResponse ad = assetManager.parseAdResponse(body);
                return AdResult.success(ad);
            }
            catch (JSONException exc) {
                return AdResult.failure(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
        }

        @Override
        public void run() {
            // Try at most twice.
            for (int i = 0; i < 2; ++i) {

                // リクエストを送って広告情報の取得を行っている
                final AdResult<AdResponse> fetchResult = fetchConfig(configStore.getCachedIds());

                AdResult result;
                update:
                {
                    if (!fetchResult.succeeded) {
                        result = AdResult.failure(fetchResult.errorCode);
                        // 広告情報取得リクエストが成功している場合
                    } else {
                        boolean isFill = false;
                        // mediaConfigRef is updated before the saves below, so the in-memory
                        // settings change even if a save then fails.
                        AdResponse response = fetchResult.value;
                        MediaConfig settings = response.settings;
                        mediaConfigRef.set(settings);

                        // Perform tracking operations if any.
                        if (response.trackers != null) {
                            // Only SET_NEXT_PLAYABLE_TIMESTAMP_MS and DELETE operations are
                            // applied; any other operation type is skipped.
                            for (CachedAdOperation op : response.trackers) {
                                if (op.operationType == CachedAdOperation.OperationType.SET_NEXT_PLAYABLE_TIMESTAMP_MS) {
                                    scoreStore.setTime(op.ccId, op.nextPlayableTimestampMs);
                                }
                                else if (op.operationType == CachedAdOperation.OperationType.DELETE) {
                                    configStore.remove(op.ccId);
                                }
                            }
                        }

                        if (response.adScores != null) {
                            // Raw Map.Entry values are cast to String keys and List values for
                            // putScores.
                            for (Map.Entry entry : response.adScores.entrySet()) {
                                scoreStore.putScores((String) entry.getKey(), (List) entry.getValue());
                            }
                        }

                        // Settings are saved before metadata; the first save that fails becomes
                        // the result, and the ads are then not processed.
                        final AdResult saveConfigResult = storage.saveMediaConfig(settings);
                        if (!saveConfigResult.succeeded) {
                            result = AdResult.failure(saveConfigResult.errorCode);
                        }
                        else {
                            final AdResult saveMetaDataResult = storage.saveMutableMetaData(scoreStore);
                            if (!saveMetaDataResult.succeeded) {
                                result = AdResult.failure(saveMetaDataResult.errorCode);
                            }
                            else {
                                // ads may be null when the server has no available ads
                                if (response.ads != null) {
                                    // 広告リクエストの取得で取得された広告情報ループ
                                    for (final AdData ad : response.ads) {
                                        // 広告が表示環境で表示可能か調べる
                                        if (!policy.isAdAvailable(ad)) {
                                            // An ad the policy rejects sets isFill, which triggers
                                            // the second fetch; for example, three ads with one
                                            // rejected give isFill true and the other two are
                                            // saved.
                                            isFill = true;
                                            continue;
                                        }
                                        final AdResult saveAdResult = storage.saveAdResponse(ad);
                                        if (!saveAdResult.succeeded) {
                                            result = AdResult.failure(saveAdResult.errorCode);
                                            // break update leaves the labeled block with this
                                            // failure; ads already added in earlier iterations
                                            // stay in configStore.
                                            break update;
                                        }
                                        // 広告コンテンツ情報をConfigStoreに追加
                                        configStore.addLast(ad);
                                    }
                                }
                                // The success value is isFill, which the check below reads.
                                result = AdResult.success(isFill);
                            }
                        }
                    }
                }

                if (result.succeeded) {
                    // The raw result's value is cast to Boolean; it is read only on success, where
                    // it is always set from isFill.
                    if (!(Boolean) result.value) {
                        return;
                    }
                    // fall through
                }
                else {
                    // Keep the last error.
                    lastError.set(result.errorCode);
                }
            }
        }
    }


    /**
     * Sends one GET to getUrl(); on an OK response it runs onSuccess if set, otherwise it counts
     * down retries and re-posts itself through enqueue(). With retries at 5, failures one to four
     * re-post the task and the fifth leaves the count at 0, so a request is tried at most five
     * times.
     */
    abstract class RetryableTask implements Runnable {
        protected final TaskRunner queue;
        // only used by MediaUserAttributes.
        private @Nullable Runnable onSuccess;
        private int retries = 5;

        RetryableTask(TaskRunner queue) {
            this(queue, null);
        }

        RetryableTask(TaskRunner queue, @Nullable Runnable onSuccess) {
            this.queue = queue;
            this.onSuccess = onSuccess;
        }

        @Override
        public void run() {
            final HttpResponse response = adProvider.getAd(getUrl());
            if (response.valid && response.statusCode == HttpStatusCodes.OK) {
                if (onSuccess != null) {
                    onSuccess.run();
                }
                return;
            }

            if (--retries > 0) {
                enqueue();
            }

            // The wait runs after every failure, including the last one that is not re-posted; an
            // interruption only ends the wait and run returns normally.
            try {
                // wait before the next task
                queue.awaitCurrent();
            }
            catch (InterruptedException exc) {
                // interrupted: stop waiting
            }
        }

        public abstract String getUrl();
        public abstract void enqueue();
    }


    /**
     * Beacon request on beaconQueue; a failed beacon is re-posted at the tail, behind beacons
     * already waiting.
     */
    private class SimpleRequestTask extends RetryableTask {
        protected final String url;

        SimpleRequestTask(String url) {
            super(beaconQueue);
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public void enqueue() {
            queue.postLast(this);
        }
    }

    /**
     * Event request on adQueue; a failed one is re-posted at the head, so it is retried before
     * later tasks.
     */
    private class ImpressionRequestTask extends RetryableTask {
        protected final String adId;
        protected final AdData ad;
        protected final FiveAdFormat format;
        protected final String slotId;
        protected final long timestampMs;
        protected final boolean soundOn;
        protected final int attempt;
        protected final @Nullable Map<String, String> params;

        ImpressionRequestTask(String adId, AdData ad, FiveAdFormat format, String slotId, long timestampMs, boolean soundOn, int attempt, @Nullable Map<String, String> params) {
            super(adQueue);
            this.adId = adId;
            this.ad = ad;
            this.format = format;
            this.slotId = slotId;
            this.timestampMs = timestampMs;
            this.soundOn = soundOn;
            this.attempt = attempt;
            this.params = params;
        }

        @Override
        public String getUrl() {
            // The request is built again on each attempt from the stored fields.
            return requestBuilder.buildRequestJson(adId, ad, format, slotId, timestampMs, soundOn, attempt, params);
        }

        @Override
        public void enqueue() {
            queue.postFirst(this);
        }
    }

}
