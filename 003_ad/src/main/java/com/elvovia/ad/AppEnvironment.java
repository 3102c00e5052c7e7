package com.elvovia.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

/**
 * The SDK's one running engine: its components, built and started once by FiveAd.initialize.
 */
final class AppEnvironment {
    private static AppEnvironment instance;

    final AdComponents components;

    /**
     * A click's launch held for the app, until it is taken or cleared.
     */
    @Nullable
    private Action pendingLaunch;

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

    /**
     * The user's sound setting when one is kept, else the server's default (on before the first
     * config).
     */
    final boolean isSoundEnabled() {
        SoundSettings settings = components.adLoader.getMediaConfig();
        if (settings != null && settings.soundEnabled != Ad.FlagState.UNSPECIFIED) {
            return settings.soundEnabled == Ad.FlagState.ENABLED;
        }
        ConfigResponse config = components.adLoader.getCacheConfig();
        return config == null || config.enabled;
    }

    final synchronized void post(@Nullable Action launch) {
        pendingLaunch = launch;
    }

    final synchronized void clearCurrentAd(@Nullable Object launch) {
        pendingLaunch = null;
    }

    /**
     * Opens a slot's click on the main thread, from the app's context.
     */
    final void postIntent(String slotId, final Intent intent) {
        new Handler(Looper.getMainLooper()).post(new Action() {
            @Override
            void execute() {
                components.context.startActivity(intent);
            }
        });
    }
}
