/*
 * Circular progress ring drawn with three paints taken from a colour set: a filled background
 * oval, an arc for the remaining time and a 5 px border arc for the elapsed time. Progress updates
 * store the values and redraw, and the ring bounds follow the view size with a 5 px inset.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class ProgressRingView extends View implements PlaybackProgressListener {

    // pos,dur: 現在の再生時間、全体の再生時間の長さ(ミリ秒)
    private int pos = 1;
    /**
     * Both start at 1 so onDraw divides by a non-zero duration before any progress arrives; pos
     * equal to dur draws a full elapsed arc.
     */
    private int dur = 1;

    // bounds: リングの外縁のためのオプジェクトです。
    private RectF bounds;

    private final Paint progressPaint;
    private final Paint borderPaint;
    private final Paint backgroundPaint;

    ProgressRingView(Context ctx, Ad.AdContent.StringSet colorInfo) {
        super(ctx);

        progressPaint = new Paint();
        progressPaint.setColor(ViewUtils.parseColor(colorInfo.pressed));
        progressPaint.setStyle(Paint.Style.STROKE);

        borderPaint = new Paint();
        borderPaint.setColor(ViewUtils.parseColor(colorInfo.normal));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(5);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(ViewUtils.parseColor(colorInfo.disabled));

        bounds = new RectF(5, 5, getWidth() - 5, getHeight() - 5);
    }

    @Override public void onPlaybackProgress(int pos, int dur) {
        this.pos = pos;
        this.dur = dur;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            bounds = new RectF(5, 5,  w - 5, h - 5);
            invalidate();
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(bounds, backgroundPaint);
        // Both arcs start at the top; the remaining arc sweeps counterclockwise and the elapsed
        // arc clockwise. For pos 250 of dur 1000, 360*250/1000 = 90, so the elapsed arc covers 90
        // degrees and the remaining arc 270.
        canvas.drawArc(bounds, 270, -(360 - 360 * pos / dur), false, progressPaint);
        canvas.drawArc(bounds, -90, 360 * pos / dur, false, borderPaint);
    }
}
