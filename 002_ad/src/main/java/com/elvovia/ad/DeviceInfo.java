package com.elvovia.ad;

import android.content.Context;

/**
 * Device and app facts that AdUrlBuilder puts into request URLs.
 */
interface DeviceInfo {
    String getSimOperator();
    String getNetworkType();
    String getDeviceModel();
    String getOsVersion();
    String getAppVersion();
    AdId getAdvertisingInfo();
    int getOrientation();
    float getDensity();
    int dpToPx(int dp);
    double getVolumeRatio();
    int getScreenWidth();
    int getScreenHeight();
    boolean isNetworkConnected(Context context);
}
