/*
 * Applies each frame of the post-dismiss height animation to the swiped view by writing the
 * animated value into its layout params.
 */
package com.elvovia.ad;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

final class CollapseUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final SwipeDismissListener swipeDismissListener;
    final ViewGroup.LayoutParams layoutParams;

    public CollapseUpdateListener(SwipeDismissListener swipeDismissListener, ViewGroup.LayoutParams layoutParams) {
        this.swipeDismissListener = swipeDismissListener;
        this.layoutParams = layoutParams;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator is built with ValueAnimator.ofInt, so the value is an Integer;
        // setLayoutParams makes the new height take effect.
        layoutParams.height = (Integer) animation.getAnimatedValue();
        swipeDismissListener.view.setLayoutParams(layoutParams);
    }
}
