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
import android.widget.ImageView;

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

    /** A colour of the ad's settings: "#RRGGBB" or "#AARRGGBB". */
    static int parseColor(String color) {
        return Color.parseColor(color);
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
}
