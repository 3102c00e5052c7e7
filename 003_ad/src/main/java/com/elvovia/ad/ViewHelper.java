/*
 * Static helpers that build and place the ad's overlay views: rounded backgrounds, text or image
 * component views, sized and aligned layout params, and fade-out removal. fadeOutAndRemove can run
 * a no-op alpha animation as a timer, then runs a 100 ms fade, posting each follow-up step to the
 * main looper. showOnTap re-attaches ON_TAP views and schedules that fade. removeViews clears and
 * detaches each view, then empties the collection it was given.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovia.ad.Ad.AdFormat;

import java.util.Collection;
import java.util.Map;

final class ViewHelper {
    /**
     * The 5.0f corner radius is in pixels and is not scaled by screen density.
     */
    static GradientDrawable createRoundedBackground(int backgroundColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(backgroundColor);
        shape.setCornerRadius(5.0f);
        return shape;
    }

    /**
     * Returns null for missing text or image data, an image token that AdConfigUtils.getValidToken
     * cannot resolve, or any other component type. Text uses fontName as the colour of both the
     * text and the 1 px border, and color as the fill.
     */
    @Nullable
    static View createComponentView(Context context, AdAssets cacheStore, AdFormat.Component component) {
        switch (component.type) {
            case TEXT: {
                if (component.text == null) {
                    return null;
                }
                AdFormat.TextBlock textBlock = component.text;
                TextView textView = new TextView(context);
                textView.setText(textBlock.text);
                textView.setTextColor(ViewUtils.parseColor(textBlock.fontName));
                GradientDrawable shape = ViewHelper.createRoundedBackground(ViewUtils.parseColor(textBlock.color));
                shape.setStroke(1, ViewUtils.parseColor(textBlock.fontName));
                textView.setBackgroundDrawable(shape);
                textView.setGravity(Gravity.CENTER);
                return textView;
            }
            case IMAGE: {
                if (component.image == null) {
                    return null;
                }
                Ad.AdSlotEntry imageSlot = component.image;
                ImageView imageView = new ImageView(context);
                String imageFileName = AdConfigUtils.getValidToken(cacheStore, imageSlot);
                if(imageFileName == null) {
                    return null;
                }
                // The token returned for the slot is used directly as the path of the bitmap file
                // to decode.
                Bitmap component_bitmap = BitmapFactory.decodeFile(imageFileName);
                imageView.setImageBitmap(component_bitmap);
                return imageView;
            }
            default:
                return null;
        }
    }

    /**
     * Height is a ratio of the computed width, not of the container: x 0.9, y 0.111 and a 1080 px
     * container give width 972 and height 107. Each cast truncates.
     */
    static FrameLayout.LayoutParams createLayoutParams(int mediaKind, AdFormat.SizeRatio sizeRatio, int adContainerSize) {
        int width;
        int height;
        if (mediaKind == MediaKind.VIDEO) {
            width = (int) (sizeRatio.x * adContainerSize);
            height = (int) (sizeRatio.y * width);
        } else {
            width = (int) (sizeRatio.width * adContainerSize);
            height = (int) (sizeRatio.height * width);
        }
        return new FrameLayout.LayoutParams(width, height);
    }


    /**
     * An alignment with no matching case leaves gravity as it was; a null alignment makes the
     * switch throw NullPointerException.
     */
    static void applyGravity(FrameLayout.LayoutParams layoutParams, AdFormat.Alignment alignment) {
        switch (alignment) {
            case TOP_LEFT:
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case TOP_CENTER:
                layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case TOP_RIGHT:
                layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case MIDDLE_LEFT:
                layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                break;
            case MIDDLE_CENTER:
                layoutParams.gravity = Gravity.CENTER;
                break;
            case MIDDLE_RIGHT:
                layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                break;
            case BOTTOM_LEFT:
                layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case BOTTOM_CENTER:
                layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case BOTTOM_RIGHT:
                layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
        }
    }

    // fade the view out after the given delay, then remove it from its parent
    static void fadeOutAndRemove(final View view, int delayMilliSec) {

        // A main-looper handler runs the removal and the delayed fade start on the UI thread,
        // after the current animation callback has returned.
        final Handler handler = new Handler(Looper.getMainLooper());

        // remove existing animation
        ViewUtils.clearAnimation(view);

        // then fade out
        final Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(100);
        fadeOut.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        handler.post(
                                new Action() {
                                    @Override
                                    public void execute() {
                                        ViewUtils.removeFromParent(view);
                                    }
                                });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
        // A delay of 0 starts the 100 ms fade at once; otherwise a 1.0-to-1.0 alpha animation,
        // which changes nothing visible, acts as a timer whose end posts the real fade.
        if (delayMilliSec == 0) {
            view.startAnimation(fadeOut);
        } else {
            final Animation fakeAniamtion = new AlphaAnimation(1.0f, 1.0f);
            fakeAniamtion.setDuration(delayMilliSec);
            fakeAniamtion.setAnimationListener(
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            handler.post(
                                    new Action() {
                                        @Override
                                        public void execute() {
                                            view.startAnimation(fadeOut);
                                        }
                                    });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
            view.startAnimation(fakeAniamtion);
        }
    }

    /**
     * The collection must support clear; it is emptied only after every view in it has been
     * cleared and detached.
     */
    static void removeViews(Collection<View> views) {
        for (View view : views) {
            ViewUtils.clearAnimation(view);
            ViewUtils.removeFromParent(view);
        }
        views.clear();
    }

    // show a tap-triggered view again and schedule its fade out
    static void showOnTap(Map<View, AdFormat.DisplayMode> displayTimings, View view, FrameLayout container, AdFormat.DelayedShow autoHide) {
        if (view == null) {
            return;
        }
        ViewUtils.clearAnimation(view);
        // Views absent from the map are ignored, and ALWAYS views are left as they are once their
        // animation has been cleared.
        AdFormat.DisplayMode displayTiming = displayTimings.get(view);
        if (displayTiming == null) {
            return;
        }
        switch (displayTiming) {
            case ALWAYS:
                return;
            case ON_TAP:
                // Only a detached view is added and faded in, so a tap on a view already shown
                // does not add it twice.
                if (view.getParent() == null) {
                    container.addView(view);
                    view.startAnimation(ViewUtils.createFadeInAnimation());
                }
                // The auto-hide startMs is the delay in milliseconds before the 100 ms fade,
                // scheduled again on each tap.
                if (autoHide != null && autoHide.startMs != null) {
                    fadeOutAndRemove(view, autoHide.startMs.intValue());
                }
                break;
            default:
                break;
        }
    }
}
