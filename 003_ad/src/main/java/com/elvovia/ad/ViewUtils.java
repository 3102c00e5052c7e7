package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Static helpers of the ad views, and the icons they draw. The icons are plain placeholders drawn
 * here: a solid disc of its own colour with the button's word on it.
 */
final class ViewUtils {

    private static final int ICON_SIZE = 96;
    private static final int DARK_TEXT = 0xFF202020;
    private static final int LIGHT_TEXT = 0xFFFFFFFF;

    static final Bitmap spinnerBitmap = drawIcon(0xFF3F7FBF, LIGHT_TEXT, "Loading");
    static final Bitmap pauseIconLight = drawIcon(0xFFF0A0A0, DARK_TEXT, "Pause");
    static final Bitmap playIconLight = drawIcon(0xFFA0E0B0, DARK_TEXT, "Play");
    static final Bitmap replayIcon = drawIcon(0xFF6A3FA0, LIGHT_TEXT, "Replay");
    static final Bitmap replayIconLight = drawIcon(0xFFC8B0F0, DARK_TEXT, "Replay");
    static final Bitmap soundOffIcon = drawIcon(0xFF505050, LIGHT_TEXT, "Sound off");
    static final Bitmap soundOffIconLight = drawIcon(0xFFC0C0C0, DARK_TEXT, "Sound off");
    static final Bitmap soundOnIcon = drawIcon(0xFFC07000, LIGHT_TEXT, "Sound on");
    static final Bitmap soundOnIconLight = drawIcon(0xFFFFD080, DARK_TEXT, "Sound on");
    static final Bitmap closeIcon = drawIcon(0xFFA02020, LIGHT_TEXT, "Close");
    static final Bitmap skipIcon = drawIcon(0xFF207050, LIGHT_TEXT, "Skip");

    private ViewUtils() {
    }

    private static Bitmap drawIcon(int color, int textColor, String word) {
        Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(ICON_SIZE / 2f, ICON_SIZE / 2f, ICON_SIZE / 2f, paint);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(ICON_SIZE / 5f);
        canvas.drawText(word, ICON_SIZE / 2f, ICON_SIZE / 2f + ICON_SIZE / 14f, paint);
        return bitmap;
    }

    /** A colour of the ad's settings: "RRGGBB" or "AARRGGBB", with or without a leading '#'. */
    static int parseColor(String color) {
        return Color.parseColor(color.startsWith("#") ? color : "#" + color);
    }

    static void setBackground(View view, GradientDrawable background) {
        view.setBackground(background);
    }

    static void removeFromParent(@Nullable View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /** Takes the image off its view and the view off the screen. */
    static void removeView(@Nullable ImageView view) {
        if (view != null) {
            view.setImageDrawable(null);
            removeFromParent(view);
        }
    }

    static void release(@Nullable ImageView view) {
        removeView(view);
    }

    static void release(@Nullable TextureView view) {
        removeFromParent(view);
    }

    static void clearAnimation(View view) {
        view.clearAnimation();
    }

    static Animation createFadeInAnimation() {
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(300);
        return animation;
    }

    /** The image of a cached file; null while the file is not fully there or can't be decoded. */
    @Nullable
    static Bitmap loadBitmap(AdAssets cache, @Nullable Ad.AdSlotEntry entry) {
        String path = AdConfigUtils.getValidToken(cache, entry);
        return path != null ? BitmapFactory.decodeFile(path) : null;
    }

    @Nullable
    static ImageView createImageView(Context context, AdAssets cache, @Nullable Ad.AdSlotEntry entry) {
        Bitmap bitmap = loadBitmap(cache, entry);
        if (bitmap == null) {
            return null;
        }
        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmap);
        return view;
    }

    /** Shown, on a screen that is on. */
    static boolean isVisible(Context context, View view) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return view.isShown() && (power == null || power.isInteractive());
    }

    /** At least minimumArea pixels of the view are on the screen; rect receives them. */
    static boolean isAreaVisible(View view, Rect rect, int minimumArea) {
        return view.getGlobalVisibleRect(rect) && rect.width() * rect.height() >= minimumArea;
    }

    static void removeAllViews(FrameLayout layout) {
        layout.removeAllViews();
    }

    private static ImageView createIconView(Context context, Bitmap icon) {
        ImageView view = new ImageView(context);
        view.setImageBitmap(icon);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return view;
    }

    /** The close button of a fixed-size ad: a tap closes the ad. */
    static View createTopRightView(Context context, final AdOverlayView view, final FiveAdController controller) {
        ImageView button = createIconView(context, closeIcon);
        button.setContentDescription("Close");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    controller.onClose(view.getCurrentPosition());
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                }
            }
        });
        return button;
    }

    /** The replay button of a fixed-size ad: a tap plays the ad again. */
    static View createTopLeftView(Context context, final AdOverlayView view, final FiveAdController controller) {
        ImageView button = createIconView(context, replayIcon);
        button.setContentDescription("Replay");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    controller.replay(view.getCurrentPosition());
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                }
            }
        });
        return button;
    }

    static FrameLayout createBottomRightLayout(Context context, FiveAdController controller) {
        FrameLayout layout = new FrameLayout(context);
        attachFocusListener(context, layout, controller);
        return layout;
    }

    /**
     * Puts the sound button of the controller's present setting into the layout, in place of any
     * earlier one; a tap turns the sound the other way and keeps that setting.
     */
    static void attachFocusListener(Context context, final FrameLayout layout, final FiveAdController controller) {
        final boolean enabled = controller.soundEnabled.get();
        ImageView button = createIconView(context, enabled ? soundOnIcon : soundOffIcon);
        button.setContentDescription(enabled ? "Sound on" : "Sound off");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    controller.setSound(!enabled, layout);
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                }
            }
        });
        layout.removeAllViews();
        layout.addView(button, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * A size by size square in the given corner of the area from (0, 0) to (width, height),
     * offset pixels in from its sides.
     */
    static FrameLayout.LayoutParams createLayoutParams(Ad.AdContent.CornerPosition position, int size,
                                                       int offset, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        boolean right = position == Ad.AdContent.CornerPosition.TOP_RIGHT
                || position == Ad.AdContent.CornerPosition.BOTTOM_RIGHT;
        boolean bottom = position == Ad.AdContent.CornerPosition.BOTTOM_LEFT
                || position == Ad.AdContent.CornerPosition.BOTTOM_RIGHT;
        params.leftMargin = right ? width - size - offset : offset;
        params.topMargin = bottom ? height - size - offset : offset;
        return params;
    }

    /** The side of the overlay buttons of an area: an eighth of its shorter side. */
    static int computeButtonSize(int width, int height) {
        return Math.min(width, height) / 8;
    }

    /** The index-th button in a corner, the earlier ones beside it toward the middle. */
    static FrameLayout.LayoutParams createButtonLayoutParams(Ad.AdContent.CornerPosition position, int size,
                                                             int index, int width, int height) {
        FrameLayout.LayoutParams params = createLayoutParams(position, size, 0, width, height);
        boolean right = position == Ad.AdContent.CornerPosition.TOP_RIGHT
                || position == Ad.AdContent.CornerPosition.BOTTOM_RIGHT;
        params.leftMargin += right ? -index * size : index * size;
        return params;
    }

    static ImageView createSkipButton(Context context) {
        ImageView button = createIconView(context, skipIcon);
        button.setContentDescription("Skip");
        return button;
    }

    static TextView createCountdownText(Context context, int width, int height) {
        TextView text = new TextView(context);
        text.setTextColor(LIGHT_TEXT);
        text.setBackgroundColor(0x80000000);
        text.setGravity(android.view.Gravity.CENTER);
        text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, computeButtonSize(width, height) / 2f);
        return text;
    }

    static boolean isShown(View view) {
        return view.isShown();
    }

    /** The page's scale: its content pixels to the view's. */
    @SuppressWarnings("deprecation")
    static float getScale(WebView webView) {
        return webView.getScale();
    }

    /**
     * A text item: its colours, alignment and weight; multiLine lets it wrap within its width,
     * else it stays on one line.
     */
    static TextView createTextView(Context context, String text, String textColor, String backgroundColor,
                                   int gravity, boolean bold, boolean multiLine) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(parseColor(textColor));
        view.setBackgroundColor(parseColor(backgroundColor));
        view.setGravity(gravity);
        view.setTypeface(null, bold ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        view.setSingleLine(!multiLine);
        return view;
    }
}
