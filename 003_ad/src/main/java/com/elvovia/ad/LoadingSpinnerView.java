/*
 * A semi-transparent black overlay with a bitmap spinner rotating at its centre.
 */
package com.elvovia.ad;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class LoadingSpinnerView extends FrameLayout {
    public LoadingSpinnerView(Context context) {
        super(context);
        this.setBackgroundColor(0xFF000000);  // always black
        // setAlpha exists only from API 11, so older devices get an opaque black background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setAlpha(0.3f);
        }
        // The pivot is the spinner's own centre, and one turn takes 2000 ms at constant speed,
        // repeating indefinitely.
        final RotateAnimation anim =
            new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, 
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(2000);
        anim.setInterpolator(new LinearInterpolator());        
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);  // only valid when repeat count is not zero

        final ImageView spinner = new ImageView(context);
        spinner.setImageBitmap(ViewUtils.spinnerBitmap);
        spinner.startAnimation(anim);
        // The spinner is 105 by 105 pixels, centred.
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            105, 105,
            Gravity.CENTER);
        this.addView(spinner, lp);
    }
}
