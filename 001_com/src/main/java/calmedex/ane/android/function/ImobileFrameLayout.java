/*
 * FrameLayout subclass whose exact class name marks inline ad containers for lookup.
 */
package calmedex.ane.android.function;

import android.content.Context;
import android.widget.FrameLayout;

public class ImobileFrameLayout extends FrameLayout{

	public ImobileFrameLayout(Context context) {
		super(context);
	}
}
