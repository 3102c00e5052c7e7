/*
 * Supplies device, app, network, screen, audio and locale facts through the DeviceInfo interface
 * by reading Android system services, Build fields and package data from the stored Context. The
 * advertising key is the one piece of state kept between calls. getAdvertisingInfo fills an atomic
 * cache once. It first tries the Google Play Services advertising ID and, if that yields nothing,
 * falls back to a random ID kept in default shared preferences, so later calls return the same
 * key. Several getters turn failures into fallbacks such as "0", "" or null rather than throwing.
 */
package com.elvovia.ad;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

class AndroidDeviceInfo implements DeviceInfo {
    private static final String TAG = AndroidDeviceInfo.class.toString();

    private final Context context;
    /**
     * Holds the resolved advertising key. It is null until the first getAdvertisingInfo call on a
     * worker thread finishes, and then stays fixed because it is only ever set by compareAndSet
     * from null.
     */
    private final AtomicReference<RequestKey> advertisingInfoCache =
            new AtomicReference<RequestKey>(null);

    AndroidDeviceInfo(Context context) {
        this.context = context;
    }

    /**
     * Shared-preferences key under which loadOrCreateUuid stores the generated ID; changing it
     * makes IDs already stored unreachable, so a new one would be generated.
     */
    static final String deviceId = "com.elvovia.ad.uuid";

    @Override
    public final String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    @Override
    public final RequestKey getAdvertisingInfo() {
        // The Play Services lookup blocks, so a call on the main thread is rejected before any
        // work is done; callers must invoke this from a background thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new RuntimeException("UI Thread cannot run this method");
        }

        if (advertisingInfoCache.get() == null) {
            RequestKey info = loadGoogleAdvertisingId();
            if (info == null) {
                info = loadOrCreateUuid();
            }
            // If two worker threads race here, only the first compareAndSet stores its key; the
            // other value is discarded and both threads return the stored one through the get
            // below.
            advertisingInfoCache.compareAndSet(null, info);
        }

        return advertisingInfoCache.get();
    }

    /**
     * Load Google Advertising ID from Google Play
     *
     * This is okay to block in a worker thread, but never call this from main thread
     *
     * @return device ID
     */
    @Nullable
    private RequestKey loadGoogleAdvertisingId() {
        try {
            //check dependency
            if (Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient") == null)
                return null;

            // Up to three attempts. Each caught failure moves to the next iteration with no delay,
            // and after the third the method returns null so the caller falls back to the stored
            // UUID.
            for (int i = 1; i <= 3; ++i) {
                try {
                    AdvertisingIdClient.Info advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    String ifa = advertisingInfo.getId();
                    final boolean trackingDisabled = advertisingInfo.isLimitAdTrackingEnabled();
                    // The key pairs the advertising ID with the limit-ad-tracking flag as Play
                    // Services reports it.
                    return new RequestKey(ifa, trackingDisabled);
                } catch (GooglePlayServicesRepairableException e) {
                    // retry

                } catch (GooglePlayServicesNotAvailableException e) {
                    // retry

                } catch (IOException | NullPointerException e) {
                    // retry
                }
            }
        } catch (ClassNotFoundException e) {
            // Play Services library is not available
        }

        return null;
    }

    /**
     * Load or create device ID stored in app prefs
     *
     * if device ID does not exist, create new one
     *
     * @return device ID
     */
    @NonNull
    private RequestKey loadOrCreateUuid() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        /* Load UUID from prefs */
        String uuid = null;
        try {
            // A non-string value under this key throws ClassCastException; treating that like a
            // missing value makes the code below overwrite it with a fresh ID.
            uuid = prefs.getString(deviceId, null);
        } catch (ClassCastException e) {
            // fall through; the next block re-generates uuid
        }

        if (uuid != null) {
            // A stored ID is always paired with a false tracking flag.
            return new RequestKey(uuid, false);
        }

        /* Create random UUID and save to prefs */
        final String newUuid =
                (Build.FINGERPRINT.startsWith("generic") ? "e" : "r") + UUID.randomUUID()
                        .toString();
        // The new ID is one prefix letter followed by a 36-character random UUID, 37 characters in
        // all. The letter is 'e' when Build.FINGERPRINT starts with "generic" and 'r' otherwise.
        // commit writes synchronously, so the value is persisted before the key is returned.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(deviceId, newUuid);
        editor.commit();
        return new RequestKey(newUuid, false);
    }

    @Override
    public final String getAppVersion() {
        try {
            // versionName comes from the app's own package; a missing package or any other
            // throwable yields "0".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        } catch (Throwable e) {
            //unknown
            return "0";
        }
    }

    @Override
    public final String getSimOperatorName() {
        String simOperatorName = "";
        // Without READ_PHONE_STATE granted, or without a telephony service, the empty string is
        // returned instead of an operator name.
        if (context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                simOperatorName = tm.getSimOperatorName();
            }
        }
        return simOperatorName;
    }

    @Override
    public final String getNetworkType() {
        try {
            ConnectivityManager cm = 
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Wi-Fi is checked before mobile, so a device connected on both reports "1". A network
            // counts only when it is available and in the CONNECTED detailed state.
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (wifi != null && wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                return "1";
            }

            if (mobile != null && mobile.isAvailable() && mobile.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                return "0";
            }
        } catch (Throwable e) {
            // unknown
        }
        // Null means neither network was connected, or a lookup threw, including the
        // NullPointerException from a missing ConnectivityManager.
        return null;
    }

    @Override
    public final String getDeviceModel() {
        return Build.MODEL;
    }

    /* (non-Javadoc)
     * @see com.elvovia.ad.ScreenInfo#getScreenWidth()
     */
    @Override
    public final int getScreenWidth() {
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        Point size = new Point();
        // API 17 and up report the full physical size through getRealSize. API 13 to 16 call
        // getRawWidth by reflection. Any reflection failure, and any older version, falls back to
        // getWidth.
        if (Build.VERSION.SDK_INT >= 17) {
            d.getRealSize(size);
            return size.x;
        } else if (Build.VERSION.SDK_INT >= 13) {
            try {
                Method m = Display.class.getMethod("getRawWidth");
                return (Integer) m.invoke(d);
            } catch (Exception e) {
                return d.getWidth();
            }
        } else {
            return d.getWidth();
        }
    }

    /* (non-Javadoc)
     * @see com.elvovia.ad.ScreenInfo#getScreenHeight()
     */
    @Override
    public final int getScreenHeight() {
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        Point size = new Point();
        // Same version ladder as getScreenWidth, using getRawHeight and getHeight.
        if (Build.VERSION.SDK_INT >= 17) {
            d.getRealSize(size);
            return size.y;
        } else if (Build.VERSION.SDK_INT >= 13) {
            try {
                Method m = Display.class.getMethod("getRawHeight");
                return (Integer) m.invoke(d);
            } catch (Exception e) {
                return d.getHeight();
            }
        } else {
            return d.getHeight();
        }
    }

    @Override
    public final double getVolumeRatio() {
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // When the context is an Activity, its window's volume-control stream replaces the music
        // stream; an IllegalArgumentException for that stream keeps the music values.
        if (context instanceof Activity) {
            try {
                int stream = ((Activity)context).getWindow().getVolumeControlStream();
                volume = am.getStreamVolume(stream);
                maxVolume = am.getStreamMaxVolume(stream);
            } catch (IllegalArgumentException e) {
                // keep the music stream values
            }
        }

        // Example: volume 5 of a maximum of 15 gives about 0.333. Floating-point division means a
        // zero maximum yields NaN or infinity rather than an exception.
        return (double)volume / (double)maxVolume;
    }

    @Nullable
    @Override
    public final int getOrientation() {
        Configuration config =
                context.getResources().getConfiguration();
        // Portrait maps to MediaKind.VIDEO and landscape to MediaKind.AUDIO; undefined and any
        // other orientation value give 0.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return MediaKind.VIDEO;
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return MediaKind.AUDIO;
        } else if(config.orientation == Configuration.ORIENTATION_UNDEFINED){
            return 0;
        } else {
            return 0;
        }
    }

    @Override
    public final float getDensity() {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        // density is the default display's scale factor against the baseline, so 1.5 means one dp
        // is 1.5 px.
        wm.getDefaultDisplay().getMetrics(metrics);

        return metrics.density;
    }

    /**
     * DPをPXにロジックをのせて変換する
     * @param dp dp値
     * @return px値
     */
    @Override
    public final int dpToPx(int dp) {
        // applyDimension multiplies dp by the display density and the int cast truncates: 3 dp at
        // density 1.5 gives 4.5, returned as 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @Override
    public final boolean isNetworkConnected(Context context) {
        // Uses the context passed in, not the stored one; the result is true only when an active
        // network exists and reports connected.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();

        if (activeInfo != null && activeInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final String getLocale() {
        // Locale.toString joins language and country with an underscore, for example "en_US".
        return Locale.getDefault().toString();
    }
}
