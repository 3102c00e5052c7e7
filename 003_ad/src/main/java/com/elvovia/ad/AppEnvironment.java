package com.elvovia.ad;

import android.content.Context;

/**
 * The SDK's one running engine: its components, built and started once by FiveAd.initialize.
 */
final class AppEnvironment {
    private static AppEnvironment instance;

    final AdComponents components;

    private AppEnvironment(AdComponents components) {
        this.components = components;
    }

    static synchronized AppEnvironment getInstance() {
        return instance;
    }

    /**
     * Builds the components, restores the stored ads, listens for the network and queues the
     * config fetch. Later calls keep the first engine.
     */
    static synchronized AppEnvironment start(Context context, FiveAdConfig config) {
        if (instance == null) {
            AdComponents components = new AdComponents(context, config);
            instance = new AppEnvironment(components);
            components.adController.initialize(context);
            context.registerReceiver(components.connectivityReceiver, components.intentFilter);
            components.receiverRegistered = true;
            components.adController.start();
        }
        return instance;
    }
}
