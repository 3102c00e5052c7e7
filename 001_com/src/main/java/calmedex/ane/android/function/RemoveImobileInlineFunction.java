/*
 * Removes every view whose class is exactly ImobileFrameLayout from the activity's window, walking
 * the decor view tree depth-first. These are the containers that
 * DisplayImobileInterstitialFunction adds, so this clears them whether or not an ad was clicked.
 * The result is always null.
 */
package calmedex.ane.android.function;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

@SuppressLint("ClickableViewAccessibility")
public class RemoveImobileInlineFunction implements FREFunction {

	/* アプリ本体が呼び出す時の処理 */
	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			final Activity activity = context.getActivity();

			final View decorView = activity.getWindow().getDecorView();

			if (decorView != null) {
				visibleViewClassStructure(
						activity,
						decorView,
						"calmedex.ane.android.function.ImobileFrameLayout");
			}
		}catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception erro) {
				erro.printStackTrace();
			}
		}
		return null;
	}
	
	public void visibleViewClassStructure(Activity c, View v, String _searchclass) {
		visibleViewClassStructure(c, v, 0, _searchclass);
	}

	public void visibleViewClassStructure(Activity c, View v, int i,
			String _searchclass) {

		String str = "";
		for (int n = 0; n < i; n++) {
			str = str.concat("-");
		}

		// Matches the exact class name; a matching view is detached from its parent, and its
		// subtree is still visited below.
		if (v.getClass().getName().equals(_searchclass)) {

			ViewGroup p = (ViewGroup) v.getParent();

			// When v has no parent, p is null and both calls' exceptions are caught, so the walk
			// goes on.
			try {
				p.removeViewInLayout(v);
			} catch (Exception e) {
			}
			try {
				p.removeView(v);
			} catch (Exception e) {
			}

		}
		if (ViewGroup.class.isAssignableFrom(v.getClass())) {
			ViewGroup vg = (ViewGroup) v;
			// Reverse order keeps the indices of unvisited children stable when one is removed
			// during the loop.
			for (int n = vg.getChildCount() - 1; n >= 0; n--) {
				View child = vg.getChildAt(n);
				visibleViewClassStructure(c, child, i + 1, _searchclass);
			}
		}
	}
}
