package com.elvovia.ad;

import android.content.Context;

import java.util.List;

/**
 * The SDK's entry point: initialize starts it once for the app, with the given settings.
 */
public final class FiveAd {

    private static final int VERSION = 20180824;

    private static FiveAd singleton;

    private volatile boolean loadingEnabled = true;

    private FiveAd() {
    }

    /**
     * Starts the SDK with a copy of config; later calls keep the first settings.
     */
    public static synchronized void initialize(Context context, FiveAdConfig config) {
        if (singleton == null) {
            AppEnvironment.start(context, config.deepCopy());
            singleton = new FiveAd();
        }
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }

    /**
     * null until initialize has run.
     */
    public static synchronized FiveAd getSingleton() {
        return singleton;
    }

    public void enableLoading(boolean enabled) {
        this.loadingEnabled = enabled;
    }

    public boolean isLoadingEnabled() {
        return loadingEnabled;
    }

    public int getVersion() {
        return VERSION;
    }

    /**
     * Reports the app's user attributes to the server; a failed send is retried.
     */
    public void sendMediaUserAttributes(List<MediaUserAttribute> attributes) {
        AppEnvironment.getInstance().components.adController.sendUserAttributes(attributes, null);
    }

    /**
     * One user attribute (key and value) the app reports about its user.
     */
    public static final class MediaUserAttribute {
        public final String key;
        public final String value;

        public MediaUserAttribute(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
