package com.solnovik.SmartARNativeExtension.common;

import android.os.Build;

/**
 * Android version checks.
 */
public final class BuildCheck {
    private BuildCheck() {
    }

    /**
     * Screen capture (MediaProjection) needs Lollipop or later.
     */
    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
