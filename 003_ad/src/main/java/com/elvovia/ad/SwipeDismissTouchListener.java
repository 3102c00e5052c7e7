/*
 * Lets a view be dragged in any direction to dismiss it, or treats a short touch as a tap. DOWN
 * records the raw start point. MOVE becomes a swipe once either axis passes the touch slop, and
 * then moves and fades the view. UP chooses between dismissing, snapping back and reporting a tap
 * to the swipe listener. A dismiss slides the view out, shrinks its height to 1, restores it and
 * then posts onDismissedAndCollapsed, while a snap-back posts onCancelled; swiping needs non-null
 * dismissCallbacks.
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

class SwipeDismissTouchListener implements View.OnTouchListener {
    private static final String TAG = SwipeDismissTouchListener.class.getName();

    final View view;
    @Nullable
    final DismissCallbacks dismissCallbacks;
    @Nullable
    private final OnSwipeListener swipeListener;
    // holds a token object for use by callbacks
    Object token;

    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animDuration;

    /**
     * Non-null only from a DOWN seen with dismissCallbacks present until the following UP or
     * CANCEL; MOVE and UP treat its presence as an active tracked gesture.
     */
    private VelocityTracker velocityTracker;
    /**
     * Last raw drag distance, added to every incoming event's location because moving the view
     * also shifts its local coordinates; reset to 0 when a gesture ends.
     */
    private float translationX;
    private float translationY;
    private float downRawX;
    private float downRawY;

    /**
     * Set once the drag passes the touch slop on either axis during the current gesture, and
     * cleared when it ends.
     */
    private boolean swiping;
    private float offsetX;
    private float offsetY;

    final Handler handler;

    interface DismissCallbacks {
        void onDismissedAndCollapsed();
        void onCancelled();
        void onMoved();
    }

    interface OnSwipeListener {
        void onSwipe(float x, float y);
    }

    SwipeDismissTouchListener(
            View view,
            @Nullable OnSwipeListener swipeListener,
            @Nullable DismissCallbacks dismissCallbacks
    ) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        this.touchSlop = vc.getScaledTouchSlop();
        this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        this.animDuration =
                view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.view = view;
        this.token = null;
        this.swipeListener = swipeListener;
        this.dismissCallbacks = dismissCallbacks;
        // Callbacks go through a main-looper Handler, so they run on the UI thread after the
        // current touch or animation callback returns.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        try {
            // offset because the view is translated during swipe
            motionEvent.offsetLocation(translationX, translationY);
            // Clamped to at least 1 so the alpha ratios below stay finite before the view has a
            // size.
            int viewWidth = Math.max(this.view.getWidth(), 1);
            int viewHeight = Math.max(this.view.getHeight(), 1);
            switch (motionEvent.getActionMasked()) {
                // The tracker is obtained only when dismiss callbacks exist; without them a
                // gesture can at most end as a tap.
                case MotionEvent.ACTION_DOWN:
                    downRawX = motionEvent.getRawX();
                    downRawY = motionEvent.getRawY();
                    if (dismissCallbacks != null) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(motionEvent);
                    }
                    // do not consume this event, and other views can intercept after this
                    return false;
                case MotionEvent.ACTION_UP: {
                    float motionEventX = motionEvent.getX();
                    float motionEventY = motionEvent.getY();
                    boolean consumed = false;
                    // Skipped when there are no dismiss callbacks or no DOWN started tracking;
                    // such gestures go straight to the tap check.
                    if (dismissCallbacks != null && velocityTracker != null) {
                        float deltaXRaw = motionEvent.getRawX() - downRawX;
                        float deltaYRaw = motionEvent.getRawY() - downRawY;
                        velocityTracker.addMovement(motionEvent);
                        // An argument of 1000 gives velocities in pixels per second, the same
                        // units as the fling limits from ViewConfiguration.
                        velocityTracker.computeCurrentVelocity(1000);
                        float velocityX = velocityTracker.getXVelocity();
                        float velocityY = velocityTracker.getYVelocity();
                        float absVelocityX = Math.abs(velocityX);
                        float absVelocityY = Math.abs(velocityY);
                        boolean dismiss = false;
                        // Distance rule: a swipe past half the view's size on either axis
                        // dismisses it; e.g. a 300 px wide view needs a horizontal drag over 150
                        // px. viewWidth / 2 uses integer division.
                        if (Math.abs(deltaXRaw) > viewWidth / 2 && swiping) {
                            dismiss = true;
                        }
                        if (Math.abs(deltaYRaw) > viewHeight / 2 && swiping) {
                            dismiss = true;
                        }
                        // Fling rule, tried only if distance did not decide: both axis speeds must
                        // lie within the min and max limits, and then the view dismisses if either
                        // axis moves in the same direction as its drag; e.g. vx = -2000 with dx =
                        // -40 agrees.
                        if (!dismiss &&
                                minFlingVelocity <= absVelocityX &&
                                absVelocityX <= maxFlingVelocity &&
                                minFlingVelocity <= absVelocityY &&
                                absVelocityY <= maxFlingVelocity &&
                                swiping
                        ) {
                            dismiss = velocityX < 0 == deltaXRaw < 0 || velocityY < 0 == deltaYRaw < 0;
                        }
                        // The view slides on to twice its drag distance while fading out, and
                        // then, when callbacks exist, its layout height shrinks from its current
                        // height down to 1.
                        if (dismiss) {
                            // dismiss
                            this.view.animate()
                                    .translationX(deltaXRaw * 2)
                                    .translationY(deltaYRaw * 2)
                                    .alpha(0)
                                    .setDuration(animDuration)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            try {
                                                if (dismissCallbacks != null) {
                                                    // Layout params and height are captured before the
                                                    // collapse so the end listener can put them back.
                                                    final ViewGroup.LayoutParams lp = SwipeDismissTouchListener.this.view.getLayoutParams();
                                                    final int originalHeight = SwipeDismissTouchListener.this.view.getHeight();

                                                    ValueAnimator angleAnimator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animDuration);

                                                    angleAnimator.addListener(new AnimatorListenerAdapter() {
                                                        @Override
                                                        public void onAnimationEnd(Animator animation) {
                                                            try {
                                                                // Alpha, translation and height are restored before
                                                                // the callback is posted, so the callback runs with
                                                                // the view back in its original state.
                                                                SwipeDismissTouchListener.this.view.setAlpha(1);
                                                                SwipeDismissTouchListener.this.view.setTranslationX(0);
                                                                SwipeDismissTouchListener.this.view.setTranslationY(0);
                                                                lp.height = originalHeight;
                                                                SwipeDismissTouchListener.this.view.setLayoutParams(lp);
                                                                handler.post(new Action() {
                                                                    @Override
                                                                    final void execute() {
                                                                        dismissCallbacks.onDismissedAndCollapsed();
                                                                    }
                                                                });
                                                            } catch (Throwable e) {
                                                                ErrorReporter.reportError(e);
                                                            }
                                                        }
                                                    });

                                                    angleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                        @Override
                                                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                            try {
                                                                // ofInt produces Integer values, so the cast holds;
                                                                // each frame rewrites the same params object and
                                                                // reapplies it so the new height is laid out.
                                                                lp.height = (Integer) valueAnimator.getAnimatedValue();
                                                                SwipeDismissTouchListener.this.view.setLayoutParams(lp);
                                                            } catch (Throwable e) {
                                                                ErrorReporter.reportError(e);
                                                            }
                                                        }
                                                    });

                                                    angleAnimator.start();
                                                }
                                            } catch (Throwable e) {
                                                ErrorReporter.reportError(e);
                                            }
                                        }
                                    });
                            // Returning true for this UP keeps the view's own onTouchEvent from
                            // also handling it.
                            consumed = true;
                        } else  if (swiping) {
                            // cancel
                            this.view.animate()
                                    .translationX(0)
                                    .translationY(0)
                                    .alpha(1)
                                    .setDuration(animDuration)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            handler.post(new Action() {
                                                @Override
                                                final void execute() {
                                                    dismissCallbacks.onCancelled();
                                                }
                                            });
                                        }
                                    });
                            // A tracked gesture that never passed the slop leaves consumed false,
                            // so the tap check below can still report it.
                            consumed = true;
                        }
                        // The tracker is recycled on every tracked UP, whatever the outcome, and
                        // nulled so later events see no active gesture.
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    // report a tap within the view bounds
                    if (!consumed && swipeListener != null) {
                        // The tap region is the view's bounds widened by touchSlop on each side;
                        // e.g. with slop 8 and width 100, x from -8 to 108 counts.
                        if (-touchSlop <= motionEventX && motionEventX <= viewWidth + touchSlop && -touchSlop <= motionEventY && motionEventY <= viewHeight + touchSlop) {
                            swipeListener.onSwipe(motionEventX, motionEventY);
                            consumed = true;
                        }
                    }
                    // Gesture state is cleared on every UP, so the next DOWN starts with no
                    // offset.
                    translationX = 0;
                    translationY = 0;
                    downRawX = 0;
                    downRawY = 0;
                    swiping = false;
                    return consumed;
                }
                case MotionEvent.ACTION_CANCEL: {
                    // A tracked cancel snaps the view back and posts onCancelled even if the drag
                    // never passed the slop. Returning false lets the cancel still reach the view.
                    if (dismissCallbacks != null && velocityTracker != null) {
                        this.view.animate()
                                .translationX(0)
                                .translationY(0)
                                .alpha(1)
                                .setDuration(animDuration)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        handler.post(new Action() {
                                            @Override
                                            final void execute() {
                                                dismissCallbacks.onCancelled();
                                            }
                                        });
                                    }
                                });
                        velocityTracker.recycle();
                        velocityTracker = null;
                        translationX = 0;
                        translationY = 0;
                        downRawX = 0;
                        downRawY = 0;
                        swiping = false;
                    }
                    return false;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Without callbacks or a tracker from DOWN, moves are left entirely to the
                    // view.
                    if (dismissCallbacks == null || velocityTracker == null) {
                        return false;
                    }

                    // Remembered so onMoved is posted only on the move where swiping first turns
                    // true.
                    boolean wasSwiping = swiping;

                    velocityTracker.addMovement(motionEvent);
                    float deltaXRaw = motionEvent.getRawX() - downRawX;
                    float deltaYRaw = motionEvent.getRawY() - downRawY;
                    // This block runs on every move beyond the slop, not only the first. The
                    // offsets are recomputed and the cancel is sent each time, and an axis past
                    // the slop keeps its offset at plus or minus touchSlop.
                    if (Math.abs(deltaXRaw) > touchSlop || Math.abs(deltaYRaw) > touchSlop) {
                        swiping = true;
                        // Subtracting the drag clamped to the slop keeps the view from jumping
                        // when the swipe starts; e.g. a 10 px drag with slop 8 moves the view 2 px,
                        // and an axis still within the slop does not move.
                        offsetX = Math.max(-touchSlop, Math.min(touchSlop, deltaXRaw));
                        offsetY = Math.max(-touchSlop, Math.min(touchSlop, deltaYRaw));
                        // Asks the parent and its ancestors not to intercept the rest of this
                        // gesture, so scrolling containers cannot take it over mid-swipe.
                        this.view.getParent().requestDisallowInterceptTouchEvent(true);
                        // cancel the view's own touch handling
                        MotionEvent cancelMotionEvent = MotionEvent.obtain(motionEvent);
                        // The pointer-index bits of the move are kept, so the synthetic cancel
                        // refers to the same pointer.
                        cancelMotionEvent.setAction(MotionEvent.ACTION_CANCEL | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                        this.view.onTouchEvent(cancelMotionEvent);
                        cancelMotionEvent.recycle();
                    }

                    if (swiping) {
                        translationX = deltaXRaw;
                        translationY = deltaYRaw;
                        this.view.setTranslationX(deltaXRaw - offsetX);
                        this.view.setTranslationY(deltaYRaw - offsetY);
                        // Each axis fades linearly, reaching half opacity at a drag equal to the
                        // view's size on that axis and zero at twice it, and the two factors
                        // multiply; e.g. width 200, dx 100 and dy 0 give alpha 0.75.
                        float alphaX = Math.max(0.0f, Math.min(1.0f, 1.0f - 0.5f * Math.abs(deltaXRaw) / viewWidth));
                        float alphaY = Math.max(0.0f, Math.min(1.0f, 1.0f - 0.5f * Math.abs(deltaYRaw) / viewHeight));
                        this.view.setAlpha(alphaX * alphaY);
                        if (!wasSwiping) {
                            handler.post(new Action() {
                                @Override
                                final void execute() {
                                    dismissCallbacks.onMoved();
                                }
                            });
                        }
                        // Moves are consumed while swiping, so the view's own handling stays out
                        // of the drag.
                        return true;
                    }
                    return false;
                }
            }
        } catch (Throwable e) {
            // Any throwable during handling is reported, and the event is then treated as not
            // consumed.
            ErrorReporter.reportError(e);
        }
        // non-consuming
        return false;
    }
}
