/*
 * Shows or hides every ImobileBannerFrameLayout in the activity's window according to the boolean
 * in args[0]. This pairs with DisplayImobileBannerFunction, which hides its banner right after
 * adding it. The result is always null.
 */
package calmedex.ane.android.function;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class VisibleImobileBannerFunction implements FREFunction {
	
	/* アプリ本体が呼び出す時の処理 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			boolean visible = args[0].getAsBool();
			Activity activity = context.getActivity();

			final View decorView = activity.getWindow().getDecorView();

			if (decorView != null) {
				visibleViewClassStructure(
						decorView,
						visible,
						"calmedex.ane.android.function.ImobileBannerFrameLayout");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void visibleViewClassStructure(View v, boolean f, String _searchclass) {
		visibleViewClassStructure(v, 0, f, _searchclass);
	}

	public void visibleViewClassStructure(View v, int i, boolean f,
			String _searchclass) {

		if (v.getClass().getName().equals(_searchclass)) {

			if (f) {
				v.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the layout's space in the frame, and setEnabled below follows
				// the same flag.
				v.setVisibility(View.INVISIBLE);
			}
			v.setEnabled(f);
		}
		if (ViewGroup.class.isAssignableFrom(v.getClass())) {
			ViewGroup vg = (ViewGroup) v;
			// Forward order is fine here because no child is removed.
			for (int n = 0; n < vg.getChildCount(); n++) {
				View child = vg.getChildAt(n);
				visibleViewClassStructure(child, i + 1, f, _searchclass);
			}
		}
	}
}
