/*
 * Bridges to the Moat analytics library entirely through reflection, so this code compiles without
 * those classes. Every class, constructor, method and enum constant is looked up by name at call
 * time, and failures come out as WrappedException. init records in a static state whether tracking
 * started, was disabled or is unavailable. MoatFactory and MoatTrackerPlugin combine into a
 * MoatVideoTracker, and MoatAdEvent and MoatEventType build the library's event objects.
 * runOnMainThread runs such actions on the main looper and discards their failures.
 */
package com.elvovia.ad;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;

import java.lang.reflect.Method;
import java.util.Map;

class MoatTracker {

    private static final String TAG = MoatTracker.class.getName();

    /**
     * Collects four boolean flags and copies them onto a newly constructed library options object
     * by public field name.
     */
    static class MoatOptions {
        private static String TAG = MoatOptions.class.getName();

        boolean autoTrackGmaInterstitials = false;
        boolean disableAdIdCollection = false;
        boolean disableLocationServices = false;
        boolean loggingEnabled = false;

        static Class<?> loadOptionsClass() throws WrappedException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatOptions");
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }

        final Object build() throws WrappedException {
            try {
                // Needs the library class to have a public no-argument constructor and public
                // boolean fields with these exact names; a missing one ends in WrappedException.
                Object options = loadOptionsClass().getConstructor().newInstance();
                options.getClass().getField("autoTrackGMAInterstitials").setBoolean(options, autoTrackGmaInterstitials);
                options.getClass().getField("disableAdIdCollection").setBoolean(options, disableAdIdCollection);
                options.getClass().getField("disableLocationServices").setBoolean(options, disableLocationServices);
                options.getClass().getField("loggingEnabled").setBoolean(options, loggingEnabled);
                return options;
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }
    }

    /**
     * Lazily created singleton guarded by a static lock. The instance keeps no state, while
     * getAnalyticsInstance reaches the library's own singleton through its static getInstance
     * method.
     */
    static class MoatAnalyticsHolder {
        private static String TAG = MoatAnalyticsHolder.class.getName();
        private static final Object lock = new Object();
        private static MoatAnalyticsHolder instance = null;

        static Class<?> loadAnalyticsClass() throws WrappedException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAnalytics");
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }

        static Object getAnalyticsInstance() throws WrappedException {
            try {
                // A null receiver works here because getInstance is invoked as a static method.
                return loadAnalyticsClass().getMethod("getInstance").invoke(null);
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }

        private MoatAnalyticsHolder() {
        }

        static MoatAnalyticsHolder getInstance() throws WrappedException {
            synchronized (lock) {
                if (instance == null) {
                    instance = new MoatAnalyticsHolder();
                }
                return instance;
            }
        }
    }

    /**
     * Mirrors the library's event type constants one for one by name, so each constant can be
     * translated with Enum.valueOf.
     */
    enum MoatEventType {
        AD_EVT_COMPLETE,
        AD_EVT_ENTER_FULLSCREEN,
        AD_EVT_EXIT_FULLSCREEN,
        AD_EVT_FIRST_QUARTILE,
        AD_EVT_MID_POINT,
        AD_EVT_PAUSED,
        AD_EVT_PLAYING,
        AD_EVT_SKIPPED,
        AD_EVT_START,
        AD_EVT_STOPPED,
        AD_EVT_THIRD_QUARTILE,
        AD_EVT_VOLUME_CHANGE;

        /**
         * Unchecked cast: Class.forName returns Class<?>, while Enum.valueOf needs the Class of an
         * enum type.
         */
        static Class<Enum> loadEventTypeClass() throws WrappedException {
            try {
                return (Class<Enum>) Class.forName("com.moat.analytics.mobile.fiv.MoatAdEventType");
            } catch (Throwable t) {
                MoatEventType.class.getName();
                throw new WrappedException(t);
            }
        }

        /**
         * Looks up the library constant with the same name as this one, and loadEventTypeClass
         * runs again on each call. Example: AD_EVT_MID_POINT maps to the library's
         * AD_EVT_MID_POINT.
         */
        final Object toMoatEventType() throws WrappedException {
            try {
                if (this == MoatEventType.AD_EVT_COMPLETE) {
                    return Enum.valueOf(loadEventTypeClass(), "AD_EVT_COMPLETE");
                } else if (this == MoatEventType.AD_EVT_ENTER_FULLSCREEN) {
                    return Enum.valueOf(loadEventTypeClass(), "AD_EVT_ENTER_FULLSCREEN");
                } else if (this == MoatEventType.AD_EVT_EXIT_FULLSCREEN) {
                    return Enum.valueOf(loadEventTypeClass(), "AD_EVT_EXIT_FULLSCREEN");
                } else if (this == MoatEventType.AD_EVT_FIRST_QUARTILE) {
                    return Enum.valueOf(loadEventTypeClass(), "AD_EVT_FIRST_QUARTILE");
                } else if (this == MoatEventType.AD_EVT_MID_POINT) {
                    return Enum.valueOf(loadEventTypeClass(), "AD_EVT_MID_POINT");
                } else if (this == MoatEventType.AD_EVT_PAUSED) {
                    return Enum.valueOf(loadEventTypeClass(), "AD_EVT_PAUSED");
                } else if (this == MoatEventType.AD_EVT_PLAYING) {
                    return Enum.valueOf(loadEventTypeClass(), "AD_EVT_PLAYING");
                } else if (this == MoatEventType.AD_EVT_SKIPPED) {
                    return Enum.valueOf(loadEventTypeClass(), "AD_EVT_SKIPPED");
                } else if (this == MoatEventType.AD_EVT_START) {
                    return Enum.valueOf(loadEventTypeClass(), "AD_EVT_START");
                } else if (this == MoatEventType.AD_EVT_STOPPED) {
                    return Enum.valueOf(loadEventTypeClass(), "AD_EVT_STOPPED");
                } else if (this == MoatEventType.AD_EVT_THIRD_QUARTILE) {
                    return Enum.valueOf(loadEventTypeClass(), "AD_EVT_THIRD_QUARTILE");
                } else if (this == MoatEventType.AD_EVT_VOLUME_CHANGE) {
                    return Enum.valueOf(loadEventTypeClass(), "AD_EVT_VOLUME_CHANGE");
                } else {
                    throw new RuntimeException();
                }
            } catch (Throwable t) {
                MoatEventType.class.getName();
                throw new WrappedException(t);
            }
        }
    }

    /**
     * Describes one event as a type plus an optional position and volume; VOLUME_MUTED and
     * VOLUME_FULL name the values 0.0 and 1.0.
     */
    static class MoatAdEvent {
        private static String TAG = MoatAdEvent.class.getName();
        private MoatEventType type = null;
        private Integer position = null;
        private Double volume = null;
        static final Double VOLUME_MUTED = 0.0d;
        static final Double VOLUME_FULL = 1.0d;

        static Class<?> loadEventClass() throws WrappedException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAdEvent");
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }

        MoatAdEvent(MoatEventType type) {
            this.type = type;
        }

        MoatAdEvent(MoatEventType type, Integer position) {
            this.type = type;
            this.position = position;
        }

        final Object build() throws WrappedException {
            try {
                // Chooses the library constructor by which fields are set. All three use the
                // three-argument form, type and position use the two-argument form, and type alone
                // uses the one-argument form. A null type throws, and that is wrapped too.
                if (type != null && position != null && volume != null) {
                    return loadEventClass().getConstructor(MoatEventType.loadEventTypeClass(), Integer.class, Double.class).newInstance(type.toMoatEventType(), position, volume);
                } else if (type != null && position != null) {
                    return loadEventClass().getConstructor(MoatEventType.loadEventTypeClass(), Integer.class).newInstance(type.toMoatEventType(), position);
                } else if (type != null) {
                    return loadEventClass().getConstructor(MoatEventType.loadEventTypeClass()).newInstance(type.toMoatEventType());
                } else {
                    throw new RuntimeException();
                }
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }
    }

    /**
     * Static, so the whole process shares one state. It stays NOT_STARTED until init runs, and
     * every return path of init overwrites it.
     */
    private static int state = MoatStatus.NOT_STARTED;

    /**
     * Checks run in order: the context must be an Application, the API level must be 16 or higher,
     * and then the analytics class must load by name. Only after that does the enabled flag
     * matter. True starts the library with location services turned off and sets STARTED; false
     * sets DISABLED. Any WrappedException along the way, including a failed start, leaves
     * UNAVAILABLE.
     */
    static void init(Context context, boolean enabled) {
        try {
            if (!(context instanceof Application)) {
                state = MoatStatus.UNAVAILABLE;
                return;
            }
            if (Build.VERSION.SDK_INT < 16) {
                state = MoatStatus.UNAVAILABLE;
                return;
            }
            Class<?> loaderClass = MoatAnalyticsHolder.loadAnalyticsClass();
            if (loaderClass == null) {
                state = MoatStatus.UNAVAILABLE;
                return;
            }
            if (enabled) {
                final MoatOptions options = new MoatOptions();
                options.disableLocationServices = true;
                MoatAnalyticsHolder.getInstance();
                final Application application = (Application) context;
                try {
                    Object analytics = MoatAnalyticsHolder.getAnalyticsInstance();
                    Object builtOptions = options.build();
                    // Calls the library's start(options, Application) by reflection; the parameter
                    // types must match exactly for getMethod to find it.
                    analytics.getClass().getMethod("start", MoatOptions.loadOptionsClass(), Application.class).invoke(analytics, builtOptions, application);
                } catch (Throwable t) {
                    throw new WrappedException(t);
                }
                state = MoatStatus.STARTED;
                return;
            }
            state = MoatStatus.DISABLED;
        } catch (WrappedException e) {
            state = MoatStatus.UNAVAILABLE;
        }
    }

    static int getState() {
        return state;
    }

    /**
     * Always posts to a Handler on the main looper, even when called from the main thread, so the
     * action runs later. Any Throwable from the action is swallowed, and the caller never learns
     * the outcome.
     */
    static void runOnMainThread(final String methodName, final MoatAction action){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                // failures are ignored
                try{
                    action.run();
                }catch (WrappedException e){
                    new StringBuilder().append(methodName).append(" failed");
                }catch (Throwable throwable){
                }
            }
        });
    }

    /**
     * Work for runOnMainThread that may throw WrappedException.
     */
    static interface MoatAction {
        void run() throws WrappedException;
    }

    static class MoatVideoTracker {
        private static final String TAG = MoatVideoTracker.class.getName();
        @NonNull
        final Object tracker;

        MoatVideoTracker(Object tracker) {
            this.tracker = tracker;
        }

        /**
         * Calls the tracker's trackVideoAd(Map, Integer, View) by reflection and unboxes its
         * Boolean result. A null result or any other failure becomes WrappedException.
         */
        final boolean trackVideoAd(@NonNull Map<String, String> metadata, @NonNull Integer duration, View view) throws WrappedException {
            try {
                return ((Boolean)tracker.getClass().getMethod(
                        "trackVideoAd",
                        Map.class,
                        Integer.class,
                        View.class).invoke(tracker, metadata, duration, view))
                        .booleanValue();
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }
    }

    static class MoatTrackerPlugin {
        private static final String TAG = MoatTrackerPlugin.class.getName();
        @NonNull
        final Object plugin;

        /**
         * Builds the library plugin with the partner code through its single-String constructor.
         * Any failure is swallowed and leaves plugin null, which createTracker later rejects.
         */
        MoatTrackerPlugin(String partnerCode) {
            Object instance = null;
            try {
                Class<?>[] constructorTypes = {String.class};
                Object[] constructorParams = {partnerCode};
                instance = loadPluginClass().getConstructor(constructorTypes).newInstance(constructorParams);
            } catch (Throwable e) {
            }
            this.plugin = instance;
        }

        private static Class<?> loadPluginClass() throws WrappedException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.ReactiveVideoTrackerPlugin");
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
        }
    }

    static class MoatFactory {
        private static final String TAG = MoatFactory.class.getName();
        private final Object factory;

        /**
         * Calls the library's static create method. As with the plugin, a failure leaves factory
         * null instead of throwing.
         */
        private MoatFactory() {
            Object instance = null;
            try {
                instance = loadFactoryClass().getMethod("create").invoke(null);
            } catch (Throwable e) {
            }
            this.factory = instance;
        }

        private static Class<?> loadFactoryClass() throws WrappedException{
            try{
                return Class.forName("com.moat.analytics.mobile.fiv.MoatFactory");
            }catch (Throwable t){
                throw new WrappedException(t);
            }
        }

        static MoatFactory create() throws WrappedException {
            return new MoatFactory();
        }

        /**
         * Resolves the plugin interface type, finds createCustomTracker for it on the factory, and
         * wraps the returned object in a MoatVideoTracker. A null factory makes getClass throw,
         * and a null plugin throws directly; both are caught and rethrown as WrappedException.
         */
        final MoatVideoTracker createTracker(MoatTrackerPlugin plugin) throws WrappedException {
            Class<?> pluginType;
            try {
                pluginType = Class.forName("com.moat.analytics.mobile.fiv.MoatPlugin");
            } catch (Throwable t) {
                throw new WrappedException(t);
            }
            try {
                Method method = factory.getClass().getMethod("createCustomTracker", new Class[]{pluginType});
                if (plugin.plugin == null) {
                    throw new WrappedException(null);
                }
                Object tracker = method.invoke(factory, new Object[]{plugin.plugin});
                return new MoatVideoTracker(tracker);
            } catch (Throwable t2) {
                throw new WrappedException(t2);
            }
        }
    }

}
