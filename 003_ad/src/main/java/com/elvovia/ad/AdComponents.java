/*
 * Builds the ad runtime's object graph in one constructor and keeps it in package-visible fields.
 * The graph includes shared atomic references for the current error, the server config and the
 * user settings, three worker pools, file storage, the loader, the controller and the web view
 * bridge. Many components receive the same instances, so a value set through one reference or pool
 * is seen by all of them. A connectivity receiver and its filter are built here but not registered
 * here. When the network comes back, the receiver wakes every pool and restarts the controller if
 * the recorded error was a network error.
 */
package com.elvovia.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Fields are read directly by collaborators in this package, and only receiverRegistered is
 * reassignable after construction.
 */
class AdComponents {

    private static final String TAG = AdComponents.class.getName();

    final Context context;

    final FiveAdConfig config;

    /**
     * Holds the most recent ad error, or null when there is none; the connectivity receiver clears
     * it only when its code is a network error.
     */
    final AtomicReference<AdErrorType> errorRef;

    final Random random;

    // サーバからダウンロードした設定を保持する
    final AtomicReference<ConfigResponse> mediaConfigRef;
    // ユーザ設定
    final AtomicReference<SoundSettings> userConfigRef;

    // 広告の更新可能なメタデータを保持する
    final CacheStore2 adMetadata;

    final LocationSource storageChecker;

    final DeviceInfo connectivityChecker;

    final HttpClient mediaStore;

    final WorkerPool primaryTasks;
    final WorkerPool slowTasks;
    final WorkerPool secondaryTasks;

    final AdAssets executor;

    // ストレージアクセス
    final AdCacheStore storage;

    final AdSelector adLoader;

    final AdUrlBuilder loader;

    final ResponseParser userConfig;

    final AdAvailabilityChecker mediaFetcher;

    final AdController adController;

    final EventDispatcher callbackHolder;

    final AdRepository adRepository;

    final AdTimer timer;

    final AdEventScheduler adPlayer;

    final FetchPolicy eventLogger;

    final Placeholder dateProvider;

    final WebViewBridge contentLoader;

    /**
     * Tracks whether connectivityReceiver is registered; nothing in this class sets it, so whoever
     * registers or unregisters the receiver must keep it in step.
     */
    boolean receiverRegistered = false;

    final SessionRegistry fileUtil;

    private final StorageContext storageContext;

    // ネットワーク接続状態が変化したときのイベントハンドラ
    final IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    /**
     * Any Throwable is reported instead of escaping into the broadcast dispatch.
     */
    final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                if (connectivityChecker.isNetworkConnected(context)) {
                    // ネットワークに接続された
                    // 凍結解除
                    primaryTasks.wakeAll();
                    slowTasks.wakeAll();
                    secondaryTasks.wakeAll();
                    // ネットワークエラーが出ていたならエラーを解除して再開する
                    if (errorRef.get() != null && AdErrorType.getErrorCode(errorRef.get()) == FiveAdListener.ErrorCode.NETWORK_ERROR) {
                        // The error is cleared before start(), so the controller starts with no
                        // error recorded.
                        errorRef.set(null);
                        adController.start();
                    }
                }
            } catch (Throwable e) {
                ErrorReporter.reportError(e);
            }
        }
    };

    AdComponents(Context context, FiveAdConfig config) {
        this.context = context;

        this.config = config;

        errorRef = new AtomicReference<>(null);

        random = new Random();

        // 広告サーバからダウンロードした設定情報を入れておく
        mediaConfigRef = new AtomicReference<>(null);
        // ユーザ入力の広告データ
        userConfigRef = new AtomicReference<>(null);
        adMetadata = new MemoryCacheStore(new StringValueFactory());

        // 外部要因(ネットワークなど)を受け取るクラス
        storageChecker = new LocationTracker(this.context);
        connectivityChecker = new AndroidDeviceInfo(this.context);
        mediaStore = new HttpUrlClient(this.context);
        // Pool sizes are one worker for primary tasks, three for slow tasks and one for secondary
        // tasks; the loader and controller below share these same pool instances.
        primaryTasks = new WorkerPoolImpl(1);
        slowTasks = new WorkerPoolImpl(3);
        secondaryTasks = new WorkerPoolImpl(1);
        executor = new AdAssets();
        final DefaultAdDistributor distributor = new DefaultAdDistributor();
        dateProvider = new Placeholder();

        eventLogger = new FetchPolicy(executor);
        fileUtil = new SessionRegistry(executor);
        mediaFetcher = new AdAvailabilityChecker(this.context, config, executor, random, adMetadata);
        userConfig = new ResponseParserImpl();
        storage = new FileStorage(this.context, userConfig);
        loader = new AdUrlBuilder2(this.context, config, connectivityChecker, storageChecker, dateProvider);
        timer = new AdTimer();
        callbackHolder = new EventDispatcher();
        // Order matters: storage, timer and dispatcher must exist before the repository, and the
        // repository must exist before the scheduler and loader that take it.
        adRepository = new AdRepositoryImpl(storage, timer, callbackHolder);
        adPlayer = new AdEventScheduler(executor, distributor, adRepository, eventLogger);
        adLoader = new AdCacheStore2(storage, mediaFetcher, primaryTasks, mediaConfigRef, userConfigRef, adMetadata, adPlayer, random);
        // The dispatcher is created before the loader exists, so its sink is assigned afterwards
        // to close the cycle between them.
        callbackHolder.sink = adLoader;

        storageContext = new StorageContext(storage, fileUtil, executor);

        // The controller gets the same error reference that the receiver watches, all three pools
        // and both shared config references.
        adController = new AdControllerImpl(loader, userConfig, storage, adLoader, mediaFetcher, mediaConfigRef, userConfigRef,
                adMetadata, mediaStore, adRepository, primaryTasks, slowTasks, secondaryTasks, executor, fileUtil, storageContext, errorRef);

        contentLoader = new WebViewBridge(mediaConfigRef, executor, this.context, adLoader, adController, loader, mediaStore);
    }
}
