/*
 * Holds the ad ID chosen by a parsed ad response. It is null when the response selects no ad.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

final class AdSelection {
    @Nullable
    CcId adRef;
}
