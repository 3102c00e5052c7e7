/*
 * Drives an optional video analytics SDK entirely through reflection, so the app works when the
 * SDK classes are absent. start checks the context, the API level and whether the SDK is present,
 * then starts the SDK with options built from MoatOptions. It records the outcome in the static
 * status that getStatus returns. The nested classes mirror SDK types: each loads the SDK class by
 * name, converts its own fields or values into an SDK object, and turns any failure into a
 * ReflectionException. postSafely runs such reflective calls later on the main thread and reports
 * their errors instead of throwing.
 */
package com.elvovia.ad;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "unused"})
class MoatBridge {
    // Starts at NOT_STARTED and is written only by start; it is a plain static field with no
    // locking.
    private static int status = MoatStatus.NOT_STARTED;
    private static final String TAG = MoatBridge.class.getName();

    // A reflective action for postSafely that signals failure by throwing ReflectionException.
    interface ReflectionCall {
        void run() throws ReflectionException;
    }

    // The checks run in order, and the first one that fails ends with UNAVAILABLE.
    // loadAnalyticsClass throws when the SDK class is absent, so that case reaches the catch below
    // instead of the null test, and it also ends as UNAVAILABLE.
    static void start(Context context, boolean enableIdCollection) {
        try {
            if (!(context instanceof Application)) { // (1) requires an Application context
                status = MoatStatus.UNAVAILABLE;
                return;
            }

            if (Build.VERSION.SDK_INT < 16) { // (2) requires API 16+
                status = MoatStatus.UNAVAILABLE;
                return;
            }

            if (MoatAnalytics.loadAnalyticsClass() == null) { // (3) SDK missing
                status = MoatStatus.UNAVAILABLE;
                return;
            }

            // (1),(2),(3) passed
            if (enableIdCollection) {
                MoatOptions options = new MoatOptions();
                // Location services are turned off for the SDK; logging, the ad-id opt-out and GMA
                // auto-tracking keep their false defaults.
                options.disableLocation = true;
                MoatAnalytics.getInstance();
                Application application = (Application) context;
                try {
                    Object moat = MoatAnalytics.fetchMoatInstance();
                    Object moatOptions = options.toMoatOptions();
                    // Looks up start(options, Application) on the SDK singleton and calls it; any
                    // lookup or invocation failure is rethrown as ReflectionException and ends as
                    // UNAVAILABLE.
                    moat.getClass().getMethod("start", MoatOptions.loadOptionsClass(), Application.class)
                            .invoke(moat, moatOptions, application);
                    status = MoatStatus.STARTED;
                } catch (Throwable e) {
                    throw new ReflectionException(e);
                }
                status = MoatStatus.STARTED;
            } else {
                // (1),(2),(3) passed; opted out of Moat
                status = MoatStatus.DISABLED;
            }
        } catch (ReflectionException e) {
            // (4) something unexpected must be happening
            status = MoatStatus.UNAVAILABLE;
        }
    }

    static int getStatus() {
        return status;
    }

    static void postSafely(final String name, final ReflectionCall call) {
        // A new main-looper Handler is made on each call and the call is posted to it, so it runs
        // later on the main thread. ReflectionException and any other throwable go to
        // ErrorReporter instead of propagating.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Action() {
            @Override
            final void execute() {
                try {
                    call.run();
                } catch (ReflectionException e) {
                    ErrorReporter.reportError(e);
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                }
            }
        });
    }

    // Plain mirror of the SDK's options; all four flags default to false.
    static class MoatOptions {

        private static String TAG = MoatOptions.class.getName();

        boolean logging;
        boolean disableLocation;
        boolean disableAdId;
        boolean autoTrackGma;

        MoatOptions() {
            logging = false;
            disableLocation = false;
            disableAdId = false;
            autoTrackGma = false;
        }

        static Class<?> loadOptionsClass() throws ReflectionException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatOptions");
            } catch (Throwable e) {
                throw new ReflectionException(e);
            }
        }

        /**
         * Builds an SDK options object through its no-argument constructor and copies each flag
         * into the SDK's public field of the matching name, for example autoTrackGma into
         * autoTrackGMAInterstitials. A missing class or field fails the whole conversion.
         */
        final Object toMoatOptions() throws ReflectionException {
            try {
                Object ans = loadOptionsClass().getConstructor()
                        .newInstance();
                ans.getClass().getField("autoTrackGMAInterstitials")
                        .setBoolean(ans, autoTrackGma);
                ans.getClass().getField("disableAdIdCollection")
                        .setBoolean(ans, disableAdId);
                ans.getClass().getField("disableLocationServices")
                        .setBoolean(ans, disableLocation);
                ans.getClass().getField("loggingEnabled")
                        .setBoolean(ans, logging);
                return ans;
            } catch (Throwable e) {
                throw new ReflectionException(e);
            }
        }
    }

    static class MoatFactory {
        private static final String TAG = MoatFactory.class.getName();

        private final Object factory;

        /**
         * Any failure here is swallowed and leaves factory null; createTracker then fails on
         * factory.getClass() and throws ReflectionException.
         */
        private MoatFactory() {
            Object createFactory = null;
            try {
                Class<?> factoryClass = loadFactoryClass();
                createFactory = factoryClass.getMethod("create").invoke(null);
            } catch (Throwable e) {
            }
            factory = createFactory;
        }

        private static Class<?> loadFactoryClass() throws ReflectionException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatFactory");
            } catch (Throwable e) {
                throw new ReflectionException(e);
            }
        }

        static MoatFactory create() throws ReflectionException {
            return new MoatFactory();
        }

        /**
         * Wraps the SDK tracker created for the plugin's SDK object. A null plugin, a missing
         * class or method, or a failed call all come out as ReflectionException.
         */
        final MoatVideoTracker createTracker(ReactiveVideoTracker plugin) throws ReflectionException {
            try {
                Class<?> pluginClass = Class.forName("com.moat.analytics.mobile.fiv.MoatPlugin");
                Method customTrackerMethod =
                        factory.getClass().getMethod("createCustomTracker", pluginClass);
                if (plugin.plugin == null) {
                    // This exception, which has a null cause, is caught just below and wrapped
                    // again.
                    throw new ReflectionException(null);
                }
                Object tracker = customTrackerMethod.invoke(factory, plugin.plugin);
                return new MoatVideoTracker(tracker);
            } catch (Throwable e) {
                throw new ReflectionException(e);
            }
        }
    }

    static class ReactiveVideoTracker {
        private static final String TAG = ReactiveVideoTracker.class.getName();
        // @Nullable: Moat SDK may not be found. in that case the contents of this object
        //   should never be used.
        @NonNull
        final Object plugin;

        /**
         * Creates the SDK plugin with the given version string; if the class or its String
         * constructor cannot be found or called, plugin is set to null.
         */
        ReactiveVideoTracker(String ssVersion) {
            Object plugin_;
            try {
                Class<?> pluginClass = loadPluginClass();
                Constructor<?> ctor = pluginClass.getConstructor(String.class);
                plugin_ = ctor.newInstance(ssVersion);
            } catch (Throwable e) {
                plugin_ = null;
            }
            plugin = plugin_;
        }

        private static Class<?> loadPluginClass() throws ReflectionException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.ReactiveVideoTrackerPlugin");
            } catch (Throwable e) {
                throw new ReflectionException(e);
            }
        }
    }

    // Each method looks up the SDK method by name and parameter types on every call, invokes it on
    // the wrapped tracker and rethrows any failure as ReflectionException.
    static class MoatVideoTracker {
        private static final String TAG = MoatVideoTracker.class.getName();

        @NonNull
        private final Object tracker;

        MoatVideoTracker(Object tracker) {
            this.tracker = tracker;
        }

        final void dispatchEvent(MoatAdEvent event) throws ReflectionException {
            try {
                tracker.getClass().getMethod("dispatchEvent", MoatAdEvent.loadEventClass())
                        .invoke(tracker, event.toMoatEvent());
            } catch (Throwable e) {
                throw new ReflectionException(e);
            }
        }

        final void setPlayerVolume(Double volume) throws ReflectionException {
            try {
                tracker.getClass().getMethod("setPlayerVolume", Double.class)
                        .invoke(tracker, volume);
            } catch (Throwable e) {
                throw new ReflectionException(e);
            }
        }

        final void stopTracking() throws ReflectionException {
            try {
                tracker.getClass().getMethod("stopTracking")
                        .invoke(tracker);
            } catch (Throwable e) {
                throw new ReflectionException(e);
            }
        }

        final boolean trackVideoAd(Map<String, String> metadata, Integer duration, View playerView) throws ReflectionException {
            try {
                // The result is cast to Boolean and unboxed, so a null or non-Boolean result also
                // ends as ReflectionException.
                return (Boolean) tracker.getClass().getMethod(
                        "trackVideoAd", Map.class, Integer.class, View.class)
                        .invoke(tracker, metadata, duration, playerView);
            } catch (Throwable e) {
                throw new ReflectionException(e);
            }
        }
    }

    static class MoatAdEvent {

        private static String TAG = MoatAdEvent.class.getName();

        private MoatAdEventType eventType = null;
        private Integer position = null;
        private Double volume = null;

        /**
         * The muted and full ends of the volume scale.
         */
        static final Double VOLUME_MUTED = 0.0;
        static final Double VOLUME_FULL = 1.0;

        static Class<?> loadEventClass() throws ReflectionException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAdEvent");
            } catch (Throwable e) {
                throw new ReflectionException(e);
            }
        }

        MoatAdEvent(MoatAdEventType eventType) {
            this.eventType = eventType;
        }

        MoatAdEvent(MoatAdEventType eventType, Integer position) {
            this.eventType = eventType;
            this.position = position;
        }

        /**
         * Chooses the SDK constructor by which fields are set, most specific first: type, position
         * and volume; then type and position; then type alone. For example, new
         * MoatAdEvent(AD_EVT_MID_POINT, 15000) uses the (type, Integer) constructor. A null type
         * throws, and that exception is wrapped as well.
         */
        final Object toMoatEvent() throws ReflectionException {
            try {
                if (eventType != null && position != null && volume != null) {
                    Class<?> eventClass = loadEventClass();
                    Constructor<?> constructor = eventClass.getConstructor(
                            MoatAdEventType.loadEventTypeClass(), Integer.class, Double.class);
                    return constructor.newInstance(eventType.toMoatEvent(), position, volume);
                } else if (eventType != null && position != null) {
                    Class<?> eventClass = loadEventClass();
                    Constructor<?> constructor = eventClass.getConstructor(
                            MoatAdEventType.loadEventTypeClass(), Integer.class);
                    return constructor.newInstance(eventType.toMoatEvent(), position);
                } else if (eventType != null) {
                    Class<?> eventClass = loadEventClass();
                    Constructor<?> constructor = eventClass.getConstructor(
                            MoatAdEventType.loadEventTypeClass());
                    return constructor.newInstance(eventType.toMoatEvent());
                } else {
                    // this should not happen
                    throw new RuntimeException();
                }
            } catch (Throwable e) {
                throw new ReflectionException(e);
            }
        }

    }

    // Mirrors the SDK's event-type enum, constant for constant, by name.
    enum MoatAdEventType {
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

        static Class<Enum> loadEventTypeClass() throws ReflectionException {
            try {
                return (Class<Enum>) Class.forName(
                        "com.moat.analytics.mobile.fiv.MoatAdEventType");
            } catch (Throwable e) {
                throw new ReflectionException(e);
            }
        }

        /**
         * Maps each constant to the SDK constant with the same name through Enum.valueOf. A name
         * missing from the SDK enum, or a constant added here without a matching case, ends as
         * ReflectionException.
         */
        final Object toMoatEvent() throws ReflectionException {
            try {
                switch (this) {
                    case AD_EVT_COMPLETE:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_COMPLETE");
                    case AD_EVT_ENTER_FULLSCREEN:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_ENTER_FULLSCREEN");
                    case AD_EVT_EXIT_FULLSCREEN:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_EXIT_FULLSCREEN");
                    case AD_EVT_FIRST_QUARTILE:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_FIRST_QUARTILE");
                    case AD_EVT_MID_POINT:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_MID_POINT");
                    case AD_EVT_PAUSED:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_PAUSED");
                    case AD_EVT_PLAYING:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_PLAYING");
                    case AD_EVT_SKIPPED:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_SKIPPED");
                    case AD_EVT_START:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_START");
                    case AD_EVT_STOPPED:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_STOPPED");
                    case AD_EVT_THIRD_QUARTILE:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_THIRD_QUARTILE");
                    case AD_EVT_VOLUME_CHANGE:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_VOLUME_CHANGE");
                    default:
                        throw new RuntimeException();
                }
            } catch (Throwable e) {
                throw new ReflectionException(e);
            }
        }
    }

    // A local singleton that holds no state; the SDK's own singleton is reached through
    // fetchMoatInstance.
    static class MoatAnalytics {
        private static final String TAG = MoatAnalytics.class.getName();

        private static final Object LOCK = new Object();
        private static MoatAnalytics instance = null;

        private MoatAnalytics() {
        }

        static Class<?> loadAnalyticsClass() throws ReflectionException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAnalytics");
            } catch (Throwable e) {
                throw new ReflectionException(e);
            }
        }

        static Object fetchMoatInstance() throws ReflectionException {
            try {
                // invoke(null) calls the SDK's static getInstance.
                return loadAnalyticsClass().getMethod("getInstance")
                        .invoke(null);
            } catch (Throwable e) {
                throw new ReflectionException(e);
            }
        }

        /**
         * Created lazily under LOCK, so concurrent callers get the same instance.
         */
        static MoatAnalytics getInstance() throws ReflectionException {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new MoatAnalytics();
                }
                return instance;
            }
        }
    }
}
