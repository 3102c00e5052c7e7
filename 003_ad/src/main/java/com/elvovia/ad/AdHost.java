/*
 * Contract for a hosted ad: start and stop its drawing, release its resources, and expose its
 * layout, which may be null.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;
import android.widget.FrameLayout;

interface AdHost {

    void start();

    // この広告の描画を停止します。
    void stop();

    // この広告が格納している動的リソースの解放。
    void release();

    @Nullable FrameLayout getLayout();

}
