/*
 * FrameLayout subclass used as a marker: banner containers are found by this exact class name.
 */
package calmedex.ane.android.function;

import android.content.Context;
import android.widget.FrameLayout;

public class ImobileBannerFrameLayout extends FrameLayout {

	public ImobileBannerFrameLayout(Context context) {
		super(context);
	}
}
