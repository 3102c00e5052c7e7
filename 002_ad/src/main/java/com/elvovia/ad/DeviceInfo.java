/*
 * Declares the device, app and display queries that ad request code reads; AndroidDeviceInfo
 * declares that it implements this interface by using Android system services.
 */
package com.elvovia.ad;

import android.content.Context;

interface DeviceInfo {
    String getSimOperatorName();
    String getNetworkType();
    String getDeviceModel();
    String getOsVersion();
    String getAppVersion();
    RequestKey getAdvertisingInfo();
    int getOrientation();
    float getDensity();
    int dpToPx(int dp);
    double getVolumeRatio();
    int getScreenWidth();
    int getScreenHeight();
    boolean isNetworkConnected(Context context);
    String getLocale();
}
