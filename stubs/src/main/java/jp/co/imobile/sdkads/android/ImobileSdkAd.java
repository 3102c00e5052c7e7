// Stand-in for the i-mobile ad SDK (an ad service, not served here): it keeps each registered spot;
// start makes a registered spot ready (or fails it) and tells the spot's listener on the main looper;
// an ad is shown, once its spot is ready, as a plain placeholder (a solid shape described by the spot
// id) whose click reaches the listener.
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImobileSdkAd {
    private static final int AD_COLOR = 0xFF546E7A;
    private static final int ICON_COLOR = 0xFFFF8F00;
    private static final Map<String, Spot> spots = new HashMap<>();

    private static class Spot {
        boolean registered;
        boolean emptyId;
        boolean ready;
        ImobileSdkAdListener listener;
        /** Ads shown before the spot was ready, put in place when it is. */
        final List<Runnable> waiting = new ArrayList<>();
    }

    private static Spot spot(String spotId) {
        Spot spot = spots.get(spotId);
        if (spot == null) {
            spot = new Spot();
            spots.put(spotId, spot);
        }
        return spot;
    }

    public static void registerSpotInline(Activity activity, String partnerId, String mediaId, String spotId) {
        Spot spot = spot(spotId);
        spot.registered = true;
        spot.emptyId = TextUtils.isEmpty(partnerId) || TextUtils.isEmpty(mediaId) || TextUtils.isEmpty(spotId);
    }

    public static void setImobileSdkAdListener(String spotId, ImobileSdkAdListener listener) {
        spot(spotId).listener = listener;
    }

    /** Loads the spot's ad; the listener set by the time the main looper runs hears the result. */
    public static void start(String spotId) {
        Spot spot = spot(spotId);
        new Handler(Looper.getMainLooper()).post(() -> {
            FailNotificationReason reason = !spot.registered ? FailNotificationReason.UNREGISTERED_SPOT
                    : spot.emptyId ? FailNotificationReason.EMPTY_ID : null;
            spot.ready = reason == null;
            if (spot.ready) {
                for (Runnable show : spot.waiting) {
                    show.run();
                }
                spot.waiting.clear();
            }
            if (spot.listener != null) {
                if (spot.ready) {
                    spot.listener.onAdReadyCompleted();
                } else {
                    spot.listener.onFailed(reason);
                }
            }
        });
    }

    public static boolean isShowAd(String spotId) {
        Spot spot = spots.get(spotId);
        return spot != null && spot.ready;
    }

    public static void showAd(Activity activity, String spotId, ViewGroup layout) {
        showAd(activity, spotId, layout, false);
    }

    /** Puts the ad (320 x 50) into the layout; sizeAdjust sizes it in dp for the screen, else in pixels. */
    public static void showAd(Activity activity, String spotId, ViewGroup layout, boolean sizeAdjust) {
        whenReady(spotId, () -> layout.addView(placeholder(activity, spotId, AD_COLOR),
                new ViewGroup.LayoutParams(size(activity, 320, sizeAdjust), size(activity, 50, sizeAdjust))));
    }

    /** Shows the icons (57 x 57 each) in a row at (left, top) of the activity's content. */
    public static void showAd(Activity activity, String spotId, int left, int top, boolean sizeAdjust,
            ImobileIconParams params) {
        LinearLayout row = new LinearLayout(activity);
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
        place.leftMargin = size(activity, left, sizeAdjust);
        place.topMargin = size(activity, top, sizeAdjust);
        activity.addContentView(row, place);
        int iconNumber = params.iconNumber;
        whenReady(spotId, () -> {
            for (int i = 0; i < iconNumber; i++) {
                int side = size(activity, 57, sizeAdjust);
                LinearLayout.LayoutParams icon = new LinearLayout.LayoutParams(side, side);
                icon.rightMargin = size(activity, 4, sizeAdjust);
                row.addView(placeholder(activity, spotId, ICON_COLOR), icon);
            }
        });
    }

    private static void whenReady(String spotId, Runnable show) {
        Spot spot = spot(spotId);
        if (spot.ready) {
            show.run();
        } else {
            spot.waiting.add(show);
        }
    }

    private static int size(Context context, int value, boolean sizeAdjust) {
        return sizeAdjust ? Math.round(value * context.getResources().getDisplayMetrics().density) : value;
    }

    private static View placeholder(Context context, String spotId, int color) {
        View view = new View(context);
        view.setBackgroundColor(color);
        view.setContentDescription(spotId);
        view.setOnClickListener(clicked -> {
            ImobileSdkAdListener listener = spot(spotId).listener;
            if (listener != null) {
                listener.onAdCliclkCompleted();
            }
        });
        return view;
    }
}
