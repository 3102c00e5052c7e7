/*
 * Gathers facts about the device, the app and its settings from Android system services for use in
 * ad request URLs. Most getters query the system on every call. The advertising id is resolved
 * once and kept in an AtomicReference. It comes from Google Play services when that works;
 * otherwise a UUID is stored in default SharedPreferences and reused. Failures are mostly absorbed
 * into fallback values such as "0", "", null or a pre-API-17 display size.
 */
package com.elvovia.ad;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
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
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

class AndroidDeviceInfo implements DeviceInfo {
    private final Context context;
    private final AtomicReference<AdId> advertisingInfoCache = new AtomicReference<>(null);
    private static final String TAG = AndroidDeviceInfo.class.toString();

    AndroidDeviceInfo(Context context) {
        this.context = context;
    }

    @Override
    public final String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Concurrent first callers may each resolve an id, but only the first compareAndSet wins, and
     * all callers return that stored value.
     */
    @Override
    public final AdId getAdvertisingInfo() {
        if (advertisingInfoCache.get() == null) {
            AdId id = fetchAdvertisingInfo();
            if (id == null) {
                id = loadOrCreateUuid();
            }
            advertisingInfoCache.compareAndSet(null, id);
        }
        return advertisingInfoCache.get();
    }

    @Nullable
    private AdId fetchAdvertisingInfo() {
        try {
            // Class.forName throws ClassNotFoundException when Play services ads is not on the
            // classpath; the outer catch then turns that into a null result.
            if (Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient") == null) {
                return null;
            }
            // Try up to three times.
            for (int i = 1; i <= 3; ++i) {
                // Each attempt that fails with one of the caught exceptions moves on to the next;
                // after three failures the method returns null and the caller falls back to a
                // UUID.
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    return new AdId(info.getId(), info.isLimitAdTrackingEnabled());
                } catch (GooglePlayServicesRepairableException e) {

                } catch (GooglePlayServicesNotAvailableException e) {

                } catch (IOException | NullPointerException e) {

                }
            }
        } catch (ClassNotFoundException e) {
            // do nothing
        }
        return null;
    }

    /**
     * The stored value survives restarts, so the fallback id stays stable until app data is
     * cleared. Fallback ids always report tracking as allowed.
     */
    @NonNull
    private AdId loadOrCreateUuid() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String saved = null;
        try {
            // A value stored under this key with a non-string type makes getString throw
            // ClassCastException; that case is treated like no value and a new id replaces it.
            saved = sp.getString("com.elvovia.ad.uuid", null);
        } catch (ClassCastException e) {
            // A saved value of another type is ignored.
        }
        if (saved != null) {
            return new AdId(saved, false);
        }
        String uuid = UUID.randomUUID().toString();
        String emulatorMarker = "r"; // real device
        // The id is prefixed with one marker letter, so a fallback id is 37 characters: "r" or "e"
        // followed by the 36-character UUID.
        if (android.os.Build.FINGERPRINT.startsWith("generic")) {
            // The device is an emulator.
            emulatorMarker = "e";
        }
        uuid = emulatorMarker + uuid;
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("com.elvovia.ad.uuid", uuid);
        // commit writes synchronously, so the id is on disk before it is returned.
        editor.commit();
        return new AdId(uuid, false);
    }

    /**
     * Returns "0" when the package lookup fails for any reason; a package without a versionName
     * yields null.
     */
    @Override
    public final String getAppVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        } catch (Throwable e) {
            return "0";
        }
    }

    @Override
    public final String getSimOperator() {
        String carrierName = "";
        TelephonyManager telephonyManager;
        // Because of the &&, the telephony service is only fetched once the permission is granted.
        // Without the permission or the service, the result is an empty string.
        if (context.getPackageManager().checkPermission(
                Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED
                && (telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)) != null) {
            carrierName = telephonyManager.getSimOperatorName();
        }
        return carrierName;
    }

    @Override
    public final String getNetworkType() {
        String carrierName = null;
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = manager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = manager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // Wifi is checked first, so when both networks are connected the result is "1" (wifi).
            // "0" means mobile data, and null means neither is connected.
            if (wifi != null && wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                carrierName = "1";
            } else if (mobile != null && mobile.isAvailable() && mobile.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                carrierName = "0";
            }
        } catch (Throwable e) {
            return null;
        }

        return carrierName;
    }

    @Override
    public final String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    @Override
    public final int getScreenWidth() {
        WindowManager mWm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = mWm.getDefaultDisplay();
        Point size = new Point();
        // On API 17 and later, getRealSize reports the full display, including areas such as
        // system bars. API 13 to 16 tries the getRawWidth method through reflection, and any
        // failure falls back to getWidth.
        if(android.os.Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
            return size.x;
        } else if(android.os.Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                return (Integer) mGetRawW.invoke(display);
            } catch (Exception e) {
                return display.getWidth();
            }
        } else {
            return display.getWidth();
        }
    }

    @Override
    public final int getScreenHeight() {
        WindowManager mWm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = mWm.getDefaultDisplay();
        Point size = new Point();
        // Same version split as getScreenWidth, using getRawHeight and getHeight for the vertical
        // size.
        if(android.os.Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
            return size.y;
        } else if(android.os.Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                return (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                return display.getHeight();
            }
        } else {
            return display.getHeight();
        }
    }

    @Override
    public final double getVolumeRatio() {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int streamType = AudioManager.STREAM_MUSIC;
        int streamVolume = manager.getStreamVolume(streamType);
        int streamMaxVolume = manager.getStreamMaxVolume(streamType);
        // An Activity's own volume control stream replaces the music stream when it is accepted.
        // An IllegalArgumentException keeps the music stream values already read.
        if (context instanceof Activity) {
            try {
                streamType = ((Activity) context).getWindow().getVolumeControlStream();
                streamVolume = manager.getStreamVolume(streamType);
                streamMaxVolume = manager.getStreamMaxVolume(streamType);
            } catch (IllegalArgumentException e) {
            }
        }
        // Integer volumes are divided as doubles: level 7 of a maximum 15 gives about 0.467. A
        // maximum of 0 gives NaN or Infinity instead of a ratio.
        return ((double) streamVolume) / streamMaxVolume;
    }

    /**
     * Maps the configuration to Orientation constants; undefined and any other value both return
     * 0.
     */
    @Override
    @Nullable
    public final int getOrientation() {
        Configuration config = context.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Orientation.LANDSCAPE;
        }
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return Orientation.PORTRAIT;
        }
        if (config.orientation == Configuration.ORIENTATION_UNDEFINED) {
            return 0;
        }
        return 0;
    }

    @Override
    public final float getDensity() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    /**
     * The float result is truncated by the cast: 15 dp at density 1.5 gives 22.5, which becomes 22
     * px.
     */
    @Override
    public final int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Uses the Context passed in, not the field, and reports only whether the active network is
     * connected.
     */
    @Override
    public final boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
