/*
 * Runs the ad SDK's server traffic and its on-disk ad cache. initialize loads the stored ads,
 * media config, sound settings and slot data into shared holders and starts the worker pools.
 * start then queues a ConfigFetchTask that fetches new ads and config, saves them and deletes
 * cache files no longer in use. loadAd and reportAdRequest each run on a new thread. Impression,
 * user-attribute and click reports are queued as RetryTask subclasses, which refetch a failed URL
 * a limited number of times. The atomic references are shared with the constructor's caller, so
 * values set here are visible to it.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

final class AdControllerImpl implements AdController {
    private static final String tag = AdController.class.toString();
    private final AtomicReference<SoundSettings> adConfigRef;
    private final AtomicReference<ConfigResponse> mediaConfig;
    private final ResponseParser responseParser;
    private final SessionRegistry clock;
    private final WorkerPool cacheQueue;
    private final AdCacheStore configStore;
    private final AdSelector adRepository;
    private final HttpClient httpClient;
    private final AtomicReference<AdErrorType> errorRef;
    private final AdAssets adFactory;
    private final AdRepository expirationChecker;
    private final AdValidator timeChecker;
    private final WorkerPool retryQueue;
    private final StorageContext userDataStore;
    private final CacheStore2 keyValueStore;
    final AdUrlBuilder urlBuilder;
    private final WorkerPool mainQueue;
    /**
     * True until the first successful config fetch. That fetch sweeps every stored file, and later
     * fetches check only the entries that clock.takeDeadEntries hands back.
     */
    private boolean firstRun = true;

    AdControllerImpl(
            AdUrlBuilder urlBuilder,
            ResponseParser responseParser,
            AdCacheStore configStore,
            AdSelector adRepository,
            AdValidator timeChecker,
            AtomicReference<ConfigResponse> mediaConfig,
            AtomicReference<SoundSettings> adConfigRef,
            CacheStore2 keyValueStore,
            HttpClient httpClient,
            AdRepository expirationChecker,
            WorkerPool mainQueue,
            WorkerPool cacheQueue,
            WorkerPool retryQueue,
            AdAssets adFactory,
            SessionRegistry clock,
            StorageContext userDataStore,
            AtomicReference<AdErrorType> errorRef) {
        this.urlBuilder = urlBuilder;
        this.responseParser = responseParser;
        this.configStore = configStore;
        this.adRepository = adRepository;
        this.timeChecker = timeChecker;
        this.mediaConfig = mediaConfig;
        this.adConfigRef = adConfigRef;
        this.keyValueStore = keyValueStore;
        this.httpClient = httpClient;
        this.expirationChecker = expirationChecker;
        this.mainQueue = mainQueue;
        this.cacheQueue = cacheQueue;
        this.retryQueue = retryQueue;
        this.adFactory = adFactory;
        this.clock = clock;
        this.userDataStore = userDataStore;
        this.errorRef = errorRef;
    }

    @Override
    public final void initialize(Context context) {
        // Loading from storage comes first, so mediaConfig already holds the stored config when
        // its flag is read for MoatBridge. A missing config or any null link along the chain
        // counts as false.
        StorageResult storageResult = fetchConfigs();
        ConfigResponse rawConfig = mediaConfig.get();
        MoatBridge.start(
                context,
                rawConfig != null
                        && rawConfig.extra != null
                        && rawConfig.extra.flag != null
                        && rawConfig.extra.flag.flag);

        // No pool is started when storage loading fails. The failure is recorded in errorRef
        // instead.
        if (storageResult.success) {
            mainQueue.start2();
            // Both references may point to the same pool, and this check keeps that pool from
            // being started twice.
            if (mainQueue != cacheQueue) {
                cacheQueue.start2();
            }
            retryQueue.start2();
        } else {
            errorRef.set(AdErrorType.STORAGE_ERROR);
        }
    }

    @Override
    public final void start() {
        // Posts the config fetch and wakes the pool's workers so the task can be picked up.
        mainQueue.post(new ConfigFetchTask());
        mainQueue.wakeAll();
    }

    @Override
    public final void loadAd(final FiveAdFormat format, final String adName, final List<Pair> pairs, final AdRequestCallback callback) {
        // An empty slot list calls back at once, on the caller's thread, without any request.
        if (pairs.isEmpty()) {
            callback.onError(AdErrorType.NO_CACHED_AD_IN_AD_CHECK_TIME);
            return;
        }

        // Each call gets its own thread, so the HTTP fetch and the parsing never block the caller.
        new Thread(
                new Action() {
                    @Override
                    final void execute() {
                        String requestUrl = urlBuilder.buildRequestUrl(adName, format, pairs);
                        Payload payload = httpClient.fetch(requestUrl);
                        if (!payload.complete) {
                            callback.onError(AdErrorType.NETWORK_CONNECTION_ERROR);
                            return;
                        }
                        // 403 is tested before the general 4xx check, so it reports BAD_APP_ID
                        // rather than a client error.
                        if (payload.statusCode == HttpStatus.FORBIDDEN) {
                            callback.onError(AdErrorType.BAD_APP_ID);
                            return;
                        }
                        // Integer division by 100 gives the status class. For example, 503 / 100 =
                        // 5 is a server error and 404 / 100 = 4 is a client error. Other classes,
                        // such as 2xx, go on to the body checks.
                        if (payload.statusCode / 100 == 5) {
                            callback.onError(AdErrorType.NETWORK_SERVER_ERROR);
                            return;
                        }
                        if (payload.statusCode / 100 == 4) {
                            callback.onError(AdErrorType.NETWORK_CLIENT_ERROR);
                            return;
                        }

                        String responseText = payload.getText();
                        if (responseText == null) {
                            callback.onError(AdErrorType.NETWORK_RESPONSE_ERROR);
                            return;
                        }

                        // A null body counts as a malformed response. An empty body counts as no
                        // fill.
                        if (responseText.isEmpty()) {
                            callback.onError(AdErrorType.NO_FILL);
                            return;
                        }
                        try {
                            // If parsing succeeds but selects no ad, the callback gets
                            // NO_SELECTABLE_CACHED_AD. Bad JSON maps to NETWORK_RESPONSE_ERROR in
                            // the catch below.
                            AdSelection adSelection = responseParser.parseEntry(responseText);
                            if (adSelection.adRef == null) {
                                callback.onError(AdErrorType.NO_SELECTABLE_CACHED_AD);
                                return;
                            }

                            callback.onAdSelected(adSelection.adRef);
                        } catch (JSONException jSONException) {
                            callback.onError(AdErrorType.NETWORK_RESPONSE_ERROR);
                        }
                    }
                }).start();
    }

    @Override
    public final void reportAdRequest(
            @Nullable final RequestId requestId,
            @Nullable final String adName,
            final AdErrorType error,
            @Nullable final String extraText,
            @Nullable final ResourceSession adSession,
            @Nullable final FiveAdFormat type,
            @Nullable final Long retryTime,
            @Nullable final Boolean isVast,
            @Nullable final Integer requestCount) {
        new Thread(
                new Action() {
                    @Override
                    final void execute() {
                        // The selected flag is sent only when both the ad name and the ad's source
                        // are known. Otherwise null is passed to buildErrorUrl.
                        Boolean selected = null;
                        if (adName != null && adSession != null && adSession.source != null) {
                            selected = new Boolean(adRepository.isAdSelected(adName, adSession.source.attributes));
                        }
                        String url = urlBuilder.buildErrorUrl(
                                requestId,
                                adName,
                                error,
                                adSession,
                                type,
                                retryTime,
                                requestCount,
                                selected);
                        httpClient.post(url, extraText + "");
                    }
                }).start();
    }

    @Override
    public final void reportImpression(
            ResourceSession session,
            final FiveAdFormat type,
            final RequestId requestId,
            final String timestamp,
            final long retryTime,
            final boolean isVast,
            final int requestCount,
            TrackingEventType progressPercent,
            ScreenMode playMode,
            @Nullable Map<String, String> extras) {
        // Copies extras into a new map, so the keys added below never change the caller's map.
        Map<String, String> map = new HashMap<>();
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
        }

        // Only REDIRECT events add the "bc"=1 marker. Every other event type adds nothing here.
        switch (progressPercent) {
            case REDIRECT:
                map.put("bc", "1");
                break;
            default:
                break;
        }

        map.put("tp", "" + progressPercent.code);
        map.put("sm", "" + playMode.value);
        // Runs on the calling thread before queuing, which requires session and session.source to
        // be non-null.
        final boolean selected = adRepository.isAdSelected(timestamp, session.source.attributes);
        // The report is queued as a UrlTask on mainQueue, which refetches its URL on failure.
        mainQueue.post(
                new UrlTask(
                        "bc",
                        session,
                        type,
                        requestId,
                        timestamp,
                        retryTime,
                        isVast,
                        requestCount,
                        selected,
                        map));
        mainQueue.wakeCurrent();
    }

    @Override
    public final void reportClick(String url) {
        // Click URLs go to cacheQueue, not mainQueue. A failed click is re-posted at the tail of
        // that queue (see StringTask).
        cacheQueue.post(new StringTask(url));
        cacheQueue.wakeAll();
    }

    @Override
    public final void sendUserAttributes(final List<FiveAd.MediaUserAttribute> attributes, Runnable onSuccess) {
        // onSuccess runs only after the server answers with HTTP OK. A failed attempt is put back
        // at the head of the queue so it is tried before other waiting work.
        mainQueue.post(new RetryTask(mainQueue, onSuccess) {
            @Override
            String buildUrl() {
                return urlBuilder.buildUserAttributes(attributes);
            }

            @Override
            void retry() {
                queue.postFirst(this);
            }
        });

        mainQueue.wakeCurrent();
    }

    /**
     * Each storage step runs in order, and the first one that fails returns its error. A failed
     * media-config parse is the only failure that does not stop the load; mediaConfig simply keeps
     * its previous value.
     */
    private StorageResult fetchConfigs() {
        // The time is taken once, so every stored ad is checked against the same instant.
        long millis = System.currentTimeMillis();
        Result<Void> result = this.configStore.clearAll();
        if (!result.success) {
            return StorageResult.failure(result.error);
        }

        result = this.configStore.clearExpired();
        if (!result.success) {
            return StorageResult.failure(result.error);
        }

        Result<AdPayload> result2 = this.configStore.listAds();
        if (!result2.success) {
            return StorageResult.failure(result2.error);
        }

        AdPayload payload = result2.value;
        if (payload.items != null) {
            for (Ad ad : payload.items) {
                // Each stored ad becomes a session. Depending on timeChecker.isExpired, it is then
                // either removed from the store or added to adRepository.
                ResourceSession session = toAd(ad);
                if (!this.timeChecker.isExpired(session, millis)) {
                    this.configStore.removeAd(session);
                } else {
                    this.adRepository.addAd(session);
                }
            }
        }

        Result<String> result3 = this.configStore.listAdIds();
        if (!result3.success) {
            return StorageResult.failure(result3.error);
        }

        try {
            ConfigResponse conf = this.responseParser.parseConfig(result3.value);
            this.mediaConfig.set(conf);
        } catch (JSONException unused) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("failed to parse MediaConfig JSON: ");
            stringBuilder.append(result3.value);
        }

        result3 = this.configStore.listMediaIds();
        if (!result3.success) {
            return StorageResult.failure(result3.error);
        }

        // The stored media-ID text is parsed into the shared sound settings.
        SoundSettings adSettings = SoundSettings.parse(result3.value);
        this.adConfigRef.set(adSettings);
        result3 = this.configStore.listSlotIds();
        if (!result3.success) {
            return StorageResult.failure(result3.error);
        }

        // Slot data is restored first and then pruned to the ad IDs adRepository holds. This must
        // follow the ad loop above, or entries for the ads loaded there would be dropped.
        this.keyValueStore.restore(result3.value);
        this.keyValueStore.removeUnused(this.adRepository.getAdIds());
        this.keyValueStore.toString();
        return StorageResult.success();
    }

    private ResourceSession toAd(Ad ad) {
        return ResourceSession.create(ad, this.adFactory, this.clock);
    }

    /**
     * Impression report queued on mainQueue. A failure re-posts it at the head of the queue.
     */
    private final class UrlTask extends AdControllerImpl.RetryTask {
        protected final String adName;
        protected final boolean flag;
        protected final ResourceSession adModel;
        protected final int retryCount;
        protected final boolean isCached;
        @Nullable
        protected final Map<String, String> extras;
        protected final FiveAdFormat format;
        protected final RequestId adType;
        protected final String requestId;
        protected final long timestamp;

        UrlTask(String adName, ResourceSession adModel, FiveAdFormat format, RequestId adType, String requestId, long timestamp, boolean flag, int retryCount, boolean isCached, @Nullable Map<String, String> extras) {
            super(mainQueue);
            this.adName = adName;
            this.adModel = adModel;
            this.format = format;
            this.adType = adType;
            this.requestId = requestId;
            this.timestamp = timestamp;
            this.flag = flag;
            this.retryCount = retryCount;
            this.isCached = isCached;
            this.extras = extras;
        }

        @Override
        final String buildUrl() {
            // The URL is rebuilt on each attempt from the stored fields.
            return AdControllerImpl.this.urlBuilder.buildAdUrl(this.adName, this.adModel, this.format, this.adType, this.requestId, this.timestamp, this.flag, this.retryCount, this.isCached, this.extras);
        }

        @Override
        final void retry() {
            this.queue.postFirst(this);
        }
    }

    /**
     * Fetches a fixed URL on cacheQueue. A failure re-posts it at the tail of the queue, behind
     * any newer work.
     */
    private final class StringTask extends RetryTask {
        protected final String value;

        StringTask(String s) {
            super(cacheQueue);
            this.value = s;
        }

        @Override
        final String buildUrl() {
            return this.value;
        }

        @Override
        final void retry() {
            this.queue.post(this);
        }
    }

    /**
     * Fetches new ads and config from the server, applies cache operations, persists the results
     * and deletes unused cache files.
     */
    private final class ConfigFetchTask extends Action {
        private ConfigFetchTask() {
        }

        @Override
        final void execute() {
            Result<Boolean> result;
            // Makes at most two fetch passes. A failed pass records its error and goes on; a
            // successful pass stops the loop only when it returns false. Example: if the first
            // pass returns success(true), a second pass runs; if it returns success(false), the
            // loop ends.
            for (int i = 0; i < 2; i++) {
                result = fetchConfig();
                if (result.success) {
                    if (!result.value) {
                        break;
                    }
                } else {
                    errorRef.set(result.error);
                }
            }
        }

        /**
         * Returns success(true) when any received ad fails timeChecker.isExpired and is skipped
         * instead of saved. It returns success(false) when none does, and a failure on any network
         * or storage error.
         */
        private Result<Boolean> fetchConfig() {
            // The request lists the ad IDs already held, so the server can reply with operations
            // on them.
            Collection<CcId> adIds = adRepository.getAdIds();
            Result<AdPayload> adPayload = requestAds(adIds);
            if (adPayload.success) {
                boolean hasInvalidAd = false;
                AdPayload payload = adPayload.value;
                ConfigResponse conf = payload.config;
                // The in-memory config is replaced before anything is saved, so it changes even if
                // a later save fails.
                mediaConfig.set(conf);

                CachedAdOperation banner;
                if (payload.banners != null) {
                    for (CachedAdOperation ban1 : payload.banners) {
                        banner = ban1;
                        // SET_NEXT_PLAYABLE_TIMESTAMP_MS stores the timestamp for that ad ID, and
                        // DELETE drops the ad from adRepository. Other operation types are
                        // ignored.
                        if (banner.operationType == CachedAdOperation.OperationType.SET_NEXT_PLAYABLE_TIMESTAMP_MS) {
                            keyValueStore.putTimestamp(banner.ccId, banner.nextPlayableTimestampMs);
                        } else if (banner.operationType == CachedAdOperation.OperationType.DELETE) {
                            adRepository.removeAd(banner.ccId);
                        }
                    }
                }

                if (payload.itemMap != null) {
                    for (Map.Entry item : payload.itemMap.entrySet()) {
                        // Each map entry is stored as counts under its string key.
                        keyValueStore.putCounts((String) item.getKey(), (List) item.getValue());
                    }
                }

                Result result = configStore.saveMediaConfig(payload.config);
                if (!result.success) {
                    return Result.failure(result.error);
                }

                // Saved after the banner and count updates above, so the persisted copy includes
                // them.
                Result savedResult = configStore.saveExpiry(keyValueStore);
                if (!savedResult.success) {
                    return Result.failure(savedResult.error);
                }


                // One timestamp is used to check every new ad.
                long millis = System.currentTimeMillis();
                if (payload.items != null) {
                    for (Ad ad : payload.items) {
                        ResourceSession session = toAd(ad);
                        if (!timeChecker.isExpired(session, millis)) {
                            hasInvalidAd = true;
                        } else {
                            // Ads are saved one at a time. A failed save returns at once, and ads
                            // saved earlier in the list stay saved.
                            result = configStore.saveAd(ad);
                            if (!result.success) {
                                return Result.failure(result.error);
                            }

                            adRepository.addAd(session);
                        }
                    }
                }


                if (firstRun) {
                    StorageContext ctx = userDataStore;
                    AdCacheStore storage = ctx.storage;
                    SessionRegistry fileHelper = ctx.fileHelper;
                    // Every stored file path that StorageContext.filterUnused keeps against the
                    // live entries has its transient entries removed and its file deleted.
                    for (String s : StorageContext.filterUnused(storage.listFilePaths(), fileHelper.collectLiveEntries())) {
                        ctx.scheduler.removeTransientEntries(s);
                        ctx.storage.deleteFile(s);
                    }
                    firstRun = false;
                } else {
                    StorageContext ctx2 = userDataStore;
                    // After the first run, only the dead entries that clock hands back are
                    // considered. Their contentType strings are used as the file paths.
                    Collection<CacheEntry> deadEntries = clock.takeDeadEntries();

                    SessionRegistry fileHelper2 = ctx2.fileHelper;
                    List<String> ls = new ArrayList<>();
                    for (CacheEntry entry : deadEntries) {
                        ls.add(entry.contentType);
                    }
                    for (String contentType : StorageContext.filterUnused(ls, fileHelper2.collectLiveEntries())) {
                        ctx2.scheduler.removeTransientEntries(contentType);
                        ctx2.storage.deleteFile(contentType);
                    }
                }

                return Result.success(hasInvalidAd);
            } else {
                return Result.failure(adPayload.error);
            }
        }

        /**
         * Maps the response to an error the same way loadAd does, but parses the body as a full
         * payload.
         */
        private Result<AdPayload> requestAds(Collection<CcId> adIds) {
            String requestUrl = urlBuilder.buildPayload(adIds);
            Payload httpResponse = httpClient.fetch(requestUrl);
            if (!httpResponse.complete) {
                return Result.failure(AdErrorType.NETWORK_CONNECTION_ERROR);
            } else if (httpResponse.statusCode == HttpStatus.FORBIDDEN) {
                return Result.failure(AdErrorType.BAD_APP_ID);
            } else if (httpResponse.statusCode / 100 == 5) {
                return Result.failure(AdErrorType.NETWORK_SERVER_ERROR);
            } else if (httpResponse.statusCode / 100 == 4) {
                return Result.failure(AdErrorType.NETWORK_CLIENT_ERROR);
            } else {
                String responseText = httpResponse.getText();
                if (responseText == null) {
                    return Result.failure(AdErrorType.NETWORK_RESPONSE_ERROR);
                } else if (responseText.isEmpty()) {
                    return Result.failure(AdErrorType.NO_FILL);
                } else {
                    try {
                        return Result.success(responseParser.parsePayload(responseText));
                    } catch (JSONException unused) {
                        return Result.failure(AdErrorType.NETWORK_RESPONSE_ERROR);
                    }
                }
            }
        }
    }

    /**
     * Fetches buildUrl() and counts a non-OK or incomplete response as a failed attempt.
     * Subclasses choose where retry() re-posts the task.
     */
    abstract class RetryTask extends Action {
        protected final WorkerPool queue;
        /**
         * Each failed fetch decrements this count. Starting from 5, the task is re-posted after
         * failures 1 to 4, so at most five fetches are made in total.
         */
        private int attempts = 5;
        @Nullable
        private Runnable onSuccess = null;

        RetryTask(WorkerPool queue) {
            this(queue, null);
        }

        RetryTask(WorkerPool queue, @Nullable Runnable onSuccess) {
            this.queue = queue;
            this.onSuccess = onSuccess;
        }

        @Override
        final void execute() {
            String url = buildUrl();
            Payload payload = httpClient.fetch(url);
            // Only an HTTP OK counts as success. Any other status, or an incomplete fetch, takes
            // the retry path.
            if (!payload.complete || payload.statusCode != HttpStatus.OK) {
                attempts--;
                if (attempts > 0) {
                    retry();
                }

                try {
                    // After a failure, with or without a re-post, the worker waits on the queue
                    // before returning. An interrupt just ends this attempt.
                    queue.waitCurrent();
                    return;
                } catch (InterruptedException ex) {
                    return;
                }
            }

            if (onSuccess != null) {
                onSuccess.run();
            }
        }

        abstract String buildUrl();

        abstract void retry();
    }
}
