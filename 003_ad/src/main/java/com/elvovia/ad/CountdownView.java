/*
 * Countdown badge: a ProgressRingView filling the frame, with centred text showing the whole
 * seconds left, both updated from playback progress. The text colour comes from the set's focused
 * entry. The text size is the view height times a scale chosen from the duration, and it is
 * applied again on each size change.
 */
package com.elvovia.ad;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

final class CountdownView extends FrameLayout implements PlaybackProgressListener {

    /**
     * Fraction of the view height used as text size: 0.5 for a duration of at least 100000, 0.65
     * from 10000, otherwise 0.8, so 120000 gives 0.5.
     */
    private final float scale;

    // ringView: プログレスリングのビュー。
    private final ProgressRingView ringView;

    // countdownText: 残り秒数を表示するためのテキスト。
    private final TextView countdownText;

    CountdownView(Context ctx, Ad.AdContent.StringSet colorInfo, int duration) {
        super(ctx);

        ringView = new ProgressRingView(ctx, colorInfo);
        addView(ringView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        countdownText = new TextView(ctx);
        FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeight()*0.8f);
        countdownText.setTextColor(ViewUtils.parseColor(colorInfo.focused));
        countdownText.setSingleLine();
        addView(countdownText, tvParams);
        // とても大きい数字が書いてあるときは文字サイズを調整します。
        if (duration >= 100000) {
            scale = 0.5f;
        } else if (duration >= 10000) {
            scale = 0.65f;
        } else {
            scale = 0.8f;
        }
    }

    /**
     * Remaining time is truncated to whole seconds: pos 3500 of dur 15000 shows 11500/1000 = 11.
     */
    @Override public void onPlaybackProgress(int pos, int dur) {
        countdownText.setText(String.format(Locale.ENGLISH, "%d", (dur - pos) / 1000));
        ringView.onPlaybackProgress(pos, dur);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any failure while resizing the text is handed to ErrorReporter instead of escaping the
        // layout pass.
        try {
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeight()*scale);
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
        }
    }
}
