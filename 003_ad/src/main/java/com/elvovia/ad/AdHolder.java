/*
 * Mutable holder for one nullable extractor reference, empty until assigned.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

// 参照を保持するだけのホルダー
final class AdHolder {
    @Nullable
    MediaExtractor ad;

    AdHolder() {
    }
}
