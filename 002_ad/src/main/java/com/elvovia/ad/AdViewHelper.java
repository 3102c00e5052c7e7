/*
 * Builds, lays out and animates the overlay elements of a full-screen ad. createView turns an
 * element config into a TextView or ImageView, createLayoutParams and setGravity size and align it
 * in a FrameLayout, and getRequestedOrientation picks a screen orientation for the activity.
 * showViews toggles tap-revealed elements: it either adds them through showView with a fade-in, or
 * fades them out through fadeOut, which detaches each view when its animation ends. Every method
 * is static and keeps no state of its own.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collection;
import java.util.Map;

final class AdViewHelper {
    /**
     * Returns a new solid drawable with a 5-pixel corner radius on each call, so a caller can add
     * a stroke, as createView does, without affecting other views.
     */
    static GradientDrawable createBackground(int color) {
        final GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);

        gd.setCornerRadius(5);

        return gd;
    }

    /**
     * Returns null instead of a view when the element lacks its type's data, when no image can be
     * decoded, or for an object type other than TEXT or IMAGE, so callers must skip null results.
     */
    @Nullable
    static View createView(
            final Context context,
            final AdData.FullScreenConfigs.ElementObject elementObject) {
        switch (elementObject.objectType) {
            case TEXT: {
                if (elementObject.text == null) {
                    return null;
                }

                final AdData.FullScreenConfigs.ElementText objectData = elementObject.text;

                final TextView textView = new TextView(context);
                textView.setText(objectData.buttonText);
                textView.setTextColor(ViewUtils.parseColor(objectData.buttonTextColor));

                // The fill comes from the ARGB background string, and the 1-pixel border reuses
                // the text colour.
                final GradientDrawable gd = createBackground(ViewUtils.parseColor(objectData.backgroundColorArgb));
                gd.setStroke(1, ViewUtils.parseColor(objectData.buttonTextColor));

                textView.setBackgroundDrawable(gd);
                textView.setGravity(Gravity.CENTER);

                return textView;
            }
            case IMAGE: {
                if (elementObject.resourceOrImage == null) {
                    return null;
                }

                final AdData.ImageSource imageSource = elementObject.resourceOrImage;

                final ImageView imageView = new ImageView(context);

                Bitmap bitmap = null;
                // A non-shared resource wins when both are set. BitmapFactory.decodeFile returns
                // null for a missing or undecodable file, which leads to the null return below.
                if (imageSource.nonSharedResource != null) {
                    bitmap = BitmapFactory.decodeFile(imageSource.nonSharedResource.localPath);
                } else if (imageSource.sharedResource != null) {
                    bitmap = BitmapFactory.decodeFile(imageSource.sharedResource.localPath);
                }

                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    return imageView;
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Width is a fraction of the ad width, and height is that width times the aspect ratio, both
     * truncated to int. For example, adWidth 1080, portraitWidth 0.5 and portraitAspectRatio 0.25
     * give 540 by 135. Any orientation other than PORTRAIT takes the landscape values.
     */
    static FrameLayout.LayoutParams createLayoutParams(
            int orientation,
            AdData.FullScreenConfigs.ElementSize elementLayout, int adWidth) {
        final int width;
        final int height;
        if (orientation == Orientation.PORTRAIT) {
            width = (int) (adWidth * elementLayout.portraitWidth);
            height = (int) (width * elementLayout.portraitAspectRatio);
        } else {
            width = (int) (adWidth * elementLayout.landscapeWidth);
            height = (int) (width * elementLayout.landscapeAspectRatio);
        }

        return new FrameLayout.LayoutParams(width, height);
    }

    /**
     * Maps the nine positions to vertical and horizontal Gravity flags. A null alignment throws
     * NullPointerException from the enum switch, and any other value keeps the existing gravity.
     */
    static void setGravity(
            final FrameLayout.LayoutParams layoutParams,
            AdData.FullScreenConfigs.Position alignment) {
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

    /**
     * Runs a 100 ms fade to transparent and then detaches the view. A positive delay, in
     * milliseconds, first runs a fully opaque animation of that length and starts the fade from
     * its end. A negative delay makes setDuration throw IllegalArgumentException.
     */
    static void fadeOut(
            final View view,
            int delay) {
        // The callbacks post their work to this main-looper handler, so the chained fade and the
        // removal run as later UI-thread messages instead of inside the animation callback.
        final Handler handler = new Handler(Looper.getMainLooper());
        ViewUtils.clearAnimation(view);

        // The fadeOutAnimation animates view's alpha value from 1 to 0 and removes the view from its parent.
        final Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(100);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.removeFromParent(view);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        if (delay == 0) {
            view.startAnimation(fadeOutAnimation);
        } else {
            // The delayAnimation keeps the view fully visible for the delay, then starts the fade-out.
            final Animation delayAnimation = new AlphaAnimation(1.0f, 1.0f);
            delayAnimation.setDuration(delay);
            delayAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.startAnimation(fadeOutAnimation);
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(delayAnimation);
        }
    }

    /**
     * Runs ViewUtils.clearAnimation and removeFromParent on each view and then empties the
     * collection itself, so the caller's collection must be mutable and is left empty.
     */
    static void removeViews(final Collection<View> views) {
        for (final View v : views) {
            ViewUtils.clearAnimation(v);
            ViewUtils.removeFromParent(v);
        }
        views.clear();
    }

    /**
     * Returns the largest uniform scale that fits the whole movie into the available area. For a
     * 1280 by 720 movie in 1080 by 1920, the ratios are 0.84375 and about 2.67, so 0.84375 is
     * returned. A zero movie dimension gives Infinity from float division, not an exception.
     */
    static float calculateScale(
            final SizedAd sizedAd,
            int availableWidth,
            int availableHeight) {
        return Math.min(
                (float)availableWidth / (float)sizedAd.movieSizePx.width,
                (float)availableHeight / (float)sizedAd.movieSizePx.height);
    }

    /**
     * Reads the current display rotation and turns the configured policy into an ActivityInfo
     * orientation. FIX_TO_CURRENT_ORIENTATION treats rotation 0 as portrait and 90 as landscape,
     * with 180 and 270 as their reverse forms. The fixed policies use the reverse form only at
     * rotation 180 for portrait or 270 for landscape. The follow policy, and any other value,
     * returns UNSPECIFIED so the system decides.
     */
    static int getRequestedOrientation(Activity activity, AdData.FullScreenConfigs.OrientationType orientationType) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        switch (orientationType) {
            case FIX_TO_CURRENT_ORIENTATION:
                switch (rotation) {
                    case Surface.ROTATION_0:
                        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    case Surface.ROTATION_90:
                        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    case Surface.ROTATION_180:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    case Surface.ROTATION_270:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    default:
                        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            case FIX_TO_PORTRAIT:
                switch (rotation) {
                    case Surface.ROTATION_180:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    default:
                        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            case FIX_TO_LANDSCAPE:
                switch (rotation) {
                    case Surface.ROTATION_270:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    default:
                        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
            case FOLLOW_TO_DEVICE_ORIENTATION:
                return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    /**
     * Acts as a tap toggle. If no ON_TAP view is attached, every view goes through showView, which
     * attaches the ON_TAP views and leaves ALWAYS views alone. If any ON_TAP view is attached, all
     * ON_TAP views fade out at once and are then detached.
     */
    static void showViews(Map<View, AdData.FullScreenConfigs.DisplayType> viewMap, FrameLayout rootViewGroup, AdData.FullScreenConfigs.TapControlConfig tapControl) {
        boolean isFirstTap = true;
        for (Map.Entry<View, AdData.FullScreenConfigs.DisplayType> entry: viewMap.entrySet()) {
            View view = entry.getKey();
            AdData.FullScreenConfigs.DisplayType displayType = entry.getValue();
            if (displayType == AdData.FullScreenConfigs.DisplayType.ON_TAP
                    && view.getParent() != null) {
                isFirstTap = false;
                break;
            }
        }

        if (isFirstTap) {
            for (View view : viewMap.keySet()) {
                AdViewHelper.showView(viewMap, view, rootViewGroup, tapControl);
            }
        } else {
            for (Map.Entry<View, AdData.FullScreenConfigs.DisplayType> entry : viewMap.entrySet()) {
                View view = entry.getKey();
                AdData.FullScreenConfigs.DisplayType displayType = entry.getValue();
                if (displayType == AdData.FullScreenConfigs.DisplayType.ON_TAP) {
                    AdViewHelper.fadeOut(view, 0);
                }
            }
        }
    }

    /**
     * Ignores a null view and a view missing from the map. An ON_TAP view is added to the root
     * only when it has no parent, since adding a view that already has one throws
     * IllegalStateException. With hideWhenIdleMs set to, say, 3000, fadeOut keeps the view opaque
     * for 3000 ms, fades it over 100 ms and then removes it.
     */
    static void showView(Map<View, AdData.FullScreenConfigs.DisplayType> viewMap, View view, FrameLayout rootViewGroup, AdData.FullScreenConfigs.TapControlConfig tapControl) {
        if (view == null) {
            return;
        }

        ViewUtils.clearAnimation(view);

        AdData.FullScreenConfigs.DisplayType displayType = viewMap.get(view);
        if (displayType == null) {
            return;
        }
        switch (displayType) {
            case ALWAYS:
                return;
            case ON_TAP:
                if (view.getParent() == null) {
                    rootViewGroup.addView(view);
                    view.startAnimation(ViewUtils.createFadeInAnimation());
                }
                if (tapControl != null && tapControl.hideWhenIdleMs != null) {
                    AdViewHelper.fadeOut(view, tapControl.hideWhenIdleMs);
                }
                break;
        }
    }
}
