/*
 * Pairs a CcId ad with an Integer index, both annotated as non-null.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

final class AdSlotEntry {

    @NonNull
    CcId ad;
    @NonNull
    Integer index;
}
