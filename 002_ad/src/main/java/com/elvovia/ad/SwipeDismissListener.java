/*
 * Drives a swipe-to-dismiss gesture on one view. ACTION_DOWN records the raw start point and, when
 * a swipe callback exists, a VelocityTracker; once an ACTION_MOVE passes the touch slop the
 * listener takes over the gesture, moving and fading the view with the finger. On ACTION_UP it
 * either slides the view further out and fades it, then collapses its height through
 * CollapseUpdateListener and CollapseEndListener, which report onDismiss, or animates it back and
 * reports onSwipeCancel; a release that never became a swipe may be reported as a tap. Swipe
 * callbacks are posted to a main-looper Handler, and per-gesture fields are reset on ACTION_UP and
 * ACTION_CANCEL.
 */
package com.elvovia.ad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

// View.OnTouchListener that lets the view be swiped away smoothly and reports taps and swipes to its listeners
class SwipeDismissListener implements View.OnTouchListener {

    private static final String TAG = SwipeDismissListener.class.getName();

    /**
     * Swipe events; each is posted to the main-thread handler rather than called inside the touch
     * or animation callback.
     */
    interface SwipeCallback {
        void onDismiss();

        void onSwipeStart();

        void onSwipeCancel();
    }

    /**
     * Receives a release that did not become a swipe, in view coordinates.
     */
    interface TapListener {
        void onTap(float x, float y);
    }

    final View view;
    Object tag;
    /**
     * Starts at 1, meaning not yet measured; onTouch reads the view's size while it is below 2, so
     * a view not yet laid out is retried on the next event.
     */
    private int width;
    private int height;
    /**
     * Raw screen position of ACTION_DOWN; raw coordinates give the deltas because they do not
     * shift when the view is translated.
     */
    private float downX;
    private float downY;
    final Handler handler;
    /**
     * Part of the drag absorbed by the touch slop, clamped to plus or minus touchSlop and
     * subtracted from the translation so the view starts moving from 0.
     */
    private float startOffsetX;
    private float startOffsetY;
    /**
     * True from the first move past the slop until the gesture ends; decides whether the listener
     * consumes events.
     */
    private boolean swiping;
    private final int touchSlop;
    /**
     * Minimum fling speed in pixels per second, 16 times the system minimum.
     */
    private final int minumumVelocity;
    private final int maximumVelocity;
    private final long animDuration;
    /**
     * Created on ACTION_DOWN only when a swipe callback exists; null means no gesture is being
     * tracked.
     */
    private VelocityTracker velocityTracker;

    // The events we see right now are offset by the delta of the swipe so far.
    // After all adjustments, current X and Y of the view is adjusted by this much.
    private float lastDx;
    private float lastDy;

    @Nullable
    private final TapListener tapListener;
    @Nullable
    final SwipeCallback swipeListener;

    // view - view to apply swipe to; tapListener - called on tap; listener - called on swipe start, cancel and dismiss
    public SwipeDismissListener(View view, @Nullable TapListener tapListener, @Nullable SwipeCallback listener) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        touchSlop = vc.getScaledTouchSlop();
        minumumVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maximumVelocity = vc.getScaledMaximumFlingVelocity();
        // Slide, snap-back and collapse animations all use the platform short animation duration.
        animDuration = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        width = 1;
        height = 1;
        this.view = view;
        this.tag = null;
        this.tapListener = tapListener;
        this.swipeListener = listener;
        // Bound to the main looper, so posted callbacks run on the UI thread after the current
        // touch or animation callback returns.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // We should apply the delta we had earlier to this event to simulate that it was seen on
        // the same view.
        event.offsetLocation(lastDx, lastDy);

        // We may need the dimension of the view to calculate how much to scroll.
        if (width < 2) {
            width = this.view.getWidth();
        }
        if (height < 2) {
            height = this.view.getHeight();
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getRawX();
                downY = event.getRawY();
                if (swipeListener != null) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                // Returns false so the view still handles the press itself until a swipe starts
                // and cancels it.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                // Without a tracker no gesture was started here, so there is nothing to undo.
                if (swipeListener == null || velocityTracker == null) {
                    return false;
                }
                final SwipeCallback listener = this.swipeListener;
                final View v = this.view;
                final Object tag = this.tag;
                // Animates the view back to rest and reports onSwipeCancel when that ends, even if
                // the gesture had not yet passed the slop.
                this.view.animate()
                        .translationX(0)
                        .translationY(0)
                        .alpha(1)
                        .setDuration(animDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSwipeCancel();
                                    }
                                });
                            }
                        });
                // Gesture state is reset now, not at animation end, so a new gesture can start
                // while the view is still moving back.
                velocityTracker.recycle();
                velocityTracker = null;
                lastDx = 0;
                lastDy = 0;
                downX = 0;
                downY = 0;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_UP: {
                // View coordinates, already shifted by lastDx and lastDy at the top of onTouch;
                // used for the tap check.
                final float x = event.getX();
                final float y = event.getY();
                boolean consumed = false;
                if (swipeListener != null && velocityTracker != null) {
                    final float deltaX = event.getRawX() - downX;
                    final float deltaY = event.getRawY() - downY;
                    velocityTracker.addMovement(event);
                    // Velocity in pixels per second, the same unit as the min and max fling
                    // limits.
                    velocityTracker.computeCurrentVelocity(1000);
                    final float velocityX = velocityTracker.getXVelocity();
                    final float velocityY = velocityTracker.getYVelocity();
                    final float absVelocityX = Math.abs(velocityX);
                    final float absVelocityY = Math.abs(velocityY);
                    boolean dismiss = false;

                    // view is dragged for the half of the width, or
                    if (Math.abs(deltaX) > width / 2 && swiping) {
                        dismiss = true;
                    }
                    // view is dragged for the half of the height, or
                    if (Math.abs(deltaY) > height / 2 && swiping) {
                        dismiss = true;
                    }
                    // speed is between min and max, and the fling does not go against the swipe on both axes.
                    if (!dismiss && minumumVelocity <= absVelocityX && absVelocityX <= maximumVelocity
                            && minumumVelocity <= absVelocityY && absVelocityY <= maximumVelocity
                            && swiping) {
                        // A fling opposes the drag on an axis when their signs differ, zero
                        // counting as positive; deltaX 30 with velocityX -2000 opposes, but deltaY
                        // 5 with velocityY 2000 agrees, so the view is still dismissed.
                        final boolean flingVsSwipeHorizontal = (velocityX < 0) != (deltaX < 0);
                        final boolean flingVsSwipeVertical = (velocityY < 0) != (deltaY < 0);
                        dismiss = !(flingVsSwipeHorizontal && flingVsSwipeVertical);
                    }
                    if (dismiss) {
                        // Doubles the drag so the view keeps sliding the way it was moving; a drag
                        // of 250 px ends at 500 px.
                        final float newDeltaX = deltaX * 2;
                        final float newDeltaY = deltaY * 2;
                        final SwipeCallback listener = this.swipeListener;
                        final View v = this.view;
                        final Object tag = this.tag;
                        this.view.animate()
                                .translationX(newDeltaX)
                                .translationY(newDeltaY)
                                .alpha(0)
                                .setDuration(animDuration)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        if (swipeListener != null) {
                                            // After the fade, the height is animated from its
                                            // current value down to 1, then CollapseEndListener
                                            // restores the saved height and reports onDismiss.
                                            final ViewGroup.LayoutParams params = v.getLayoutParams();
                                            final int prevHeight = v.getHeight();
                                            final ValueAnimator animator = ValueAnimator.ofInt(prevHeight, 1).setDuration(animDuration);
                                            animator.addListener(new CollapseEndListener(SwipeDismissListener.this, params, prevHeight));
                                            animator.addUpdateListener(new CollapseUpdateListener(SwipeDismissListener.this, params));
                                            animator.start();
                                        }

                                    }
                                });
                        // Returning true keeps the view from handling this release as a click.
                        consumed = true;
                    } else {
                        // A swipe that did not qualify snaps back and reports onSwipeCancel; with
                        // no swipe nothing animates and the release may become a tap.
                        if (swiping) {
                            final SwipeCallback listener = this.swipeListener;
                            final View v = this.view;
                            final Object tag = this.tag;

                            this.view.animate()
                                    .translationX(0)
                                    .translationY(0)
                                    .alpha(1)
                                    .setDuration(animDuration)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    listener.onSwipeCancel();
                                                }
                                            });
                                        }
                                    });
                            consumed = true;
                        }
                    }
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                // Because we slop all children from receiving touch events,
                // we have to dispatch click events by ourselves.
                if (!consumed && tapListener != null && -touchSlop <= x && x <= width + touchSlop && -touchSlop <= y && y <= height + touchSlop) {
                    tapListener.onTap(x, y);
                    consumed = true;
                }
                // Clears per-gesture state whether or not a swipe happened, so the next gesture
                // starts unshifted.
                lastDx = 0;
                lastDy = 0;
                downX = 0;
                downY = 0;
                swiping = false;
                return consumed;
            }

            case MotionEvent.ACTION_MOVE: {
                // Moves are left to the view when there is no swipe callback or no gesture started
                // by ACTION_DOWN.
                if (swipeListener == null || velocityTracker == null) {
                    break;
                }
                // Remembers whether this is the first swiping move, so onSwipeStart is posted once
                // per gesture.
                final boolean prevSwiping = swiping;

                velocityTracker.addMovement(event);

                final float deltaX = event.getRawX() - downX;
                final float deltaY = event.getRawY() - downY;

                // Runs on every move beyond the slop, not only the first, so the offsets are
                // recomputed and the cancel re-sent each time.
                if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                    // We start swiping and will now intercept all movements until the gesture ends.
                    swiping = true;
                    // Clamping makes the translation on each axis equal the drag beyond the slop;
                    // with touchSlop 16, deltaX 40 gives offset 16 and translation 24, while
                    // deltaY 5 gives offset 5 and translation 0.
                    startOffsetX = Math.max(-touchSlop, Math.min(touchSlop, deltaX));
                    startOffsetY = Math.max(-touchSlop, Math.min(touchSlop, deltaY));
                    // Recording these offsets ensure that the view's position will start from 0
                    // immediately.

                    // Keep the parent from intercepting the rest of this gesture.
                    this.view.getParent().requestDisallowInterceptTouchEvent(true);

                    // Send a cancel event to the view so it stops handling the gesture itself.
                    final MotionEvent cancelEvent = MotionEvent.obtain(event);
                    // Keeps the pointer index of the source event in the copied action.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    // onTouchEvent is called directly, so this cancel drops the view's own press
                    // handling without passing back through this listener.
                    this.view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    lastDx = deltaX;
                    lastDy = deltaY;
                    this.view.setTranslationX(deltaX - startOffsetX);
                    this.view.setTranslationY(deltaY - startOffsetY);
                    // Alpha falls by half over a drag equal to the view's size on each axis, and
                    // the clamped values multiply; with width 400, deltaX 200 and deltaY 0 give
                    // 0.75.
                    final float alphaX = 1 - 0.5f * Math.abs(deltaX) / width;
                    final float alphaY = 1 - 0.5f * Math.abs(deltaY) / height;
                    final float minAlpha = 0;
                    final float maxAlpha = 1;
                    final float alpha = Math.max(minAlpha, Math.min(maxAlpha, alphaX)) * Math.max(minAlpha, Math.min(maxAlpha, alphaY));
                    this.view.setAlpha(alpha);
                    if (!prevSwiping) {
                        final SwipeCallback listener = this.swipeListener;
                        final View v = this.view;
                        final Object tag = this.tag;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSwipeStart();
                            }
                        });
                    }
                    // Consumes the move so the view does not react to it while it is being
                    // dragged.
                    return true;
                }
                return false;
            }
        }

        // Other actions, such as extra pointers going down, are not consumed.
        return false;
    }
}
