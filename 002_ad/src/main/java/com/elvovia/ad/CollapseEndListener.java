/*
 * Runs when the height collapse that follows a swipe dismissal ends: it restores the view's alpha,
 * translation and saved height, then posts onDismiss through the SwipeDismissListener's
 * main-thread handler.
 */
package com.elvovia.ad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ViewGroup;

final class CollapseEndListener extends AnimatorListenerAdapter {
    final SwipeDismissListener swipeDismissListener;
    final ViewGroup.LayoutParams layoutParams;
    final int height;

    public CollapseEndListener(SwipeDismissListener swipeDismissListener, final ViewGroup.LayoutParams layoutParams, int height) {
        super();
        this.swipeDismissListener = swipeDismissListener;
        this.layoutParams = layoutParams;
        this.height = height;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Puts alpha and translation back to their resting values, undoing the swipe animation.
        swipeDismissListener.view.setAlpha(1);
        swipeDismissListener.view.setTranslationX(0);
        swipeDismissListener.view.setTranslationY(0);
        layoutParams.height = height;
        swipeDismissListener.view.setLayoutParams(layoutParams);
        // Posted rather than called directly, so onDismiss runs after this animator callback has
        // returned.
        swipeDismissListener.handler.post(new Runnable() {
            @Override
            public void run() {
                swipeDismissListener.swipeListener.onDismiss();
            }
        });
    }
}
