/*
 * Shows a prepared i-mobile spot inside an ImobileFrameLayout centred in the activity content,
 * provided the SDK reports that the spot can show. On a click the listener removes every
 * ImobileFrameLayout from the window's view tree and sends a "clicked" status event at level
 * "inline". The result is the static readiness flag kept by PrePareImobileInterstitialFunction, or
 * false when the spot cannot show; registration and start happen in that class, so its call comes
 * first.
 */
package calmedex.ane.android.function;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

public class DisplayImobileInterstitialFunction extends Activity implements
		FREFunction {

	/* アプリ本体が呼び出す時の処理 */
	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		FREObject fre_return = null;
		try {
			String partnerId = args[0].getAsString();
			String mediaId = args[1].getAsString();
			final String spotId = args[2].getAsString();

			final Activity activity = context.getActivity();

			

			final View decorView = activity.getWindow().getDecorView();

			/* 準備が出来次第、広告が表示されるレイアウトを登録します */
			final ImobileFrameLayout imobileAdLayout = new ImobileFrameLayout(
					activity);
			FrameLayout.LayoutParams imobileAdLayoutParam = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			imobileAdLayoutParam.gravity = Gravity.CENTER;
			// The layout is added even when isShowAd returns false below, so it stays until a
			// click or RemoveImobileInlineFunction removes it.
			activity.addContentView(imobileAdLayout, imobileAdLayoutParam);

			/* もし広告が表示される準備が出来ている時 */
			if (ImobileSdkAd.isShowAd(spotId)) {

				ImobileSdkAd.showAd(activity, spotId, imobileAdLayout);

				/* イベントを設定します */
				ImobileSdkAd.setImobileSdkAdListener(spotId,
						new ImobileSdkAdListener() {
							@Override
							public void onAdCloseCompleted() {
							}

							@Override
							public void onAdCliclkCompleted() {
								// クリックされたときにViewを消去。
								// Viewを同階層から削除
								visibleViewClassStructure(
										activity,
										decorView,
										"calmedex.ane.android.function.ImobileFrameLayout");
								// イベントを送信
								if (context != null) {
									context.dispatchStatusEventAsync("clicked",
											"inline");
								}
							}
						});
			
				fre_return = FREObject
						.newObject(PrePareImobileInterstitialFunction.isReady);
			} else {

				fre_return = FREObject.newObject(false);
			}

		} catch (Exception e) {
			e.printStackTrace();
			fre_return = null;
		}
		return fre_return;
	}

	public void visibleViewClassStructure(Activity c, View v, String _searchclass) {
		visibleViewClassStructure(c, v, 0, _searchclass);
	}

	public void visibleViewClassStructure(Activity c, View v, int i,
			String _searchclass) {

		// Matches the exact runtime class name; a matching view is detached from its parent, and
		// its subtree is still visited below.
		if (v.getClass().getName().equals(_searchclass)) {

			ViewGroup p = (ViewGroup) v.getParent();

			// If v has no parent, p is null and the NullPointerException from each call is caught;
			// the two removal calls are tried separately, each with its own guard.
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
			// Iterates from the last child down, so removing a child does not shift the indices of
			// children still to be visited.
			for (int n = vg.getChildCount() - 1; n >= 0; n--) {
				View child = vg.getChildAt(n);
				visibleViewClassStructure(c, child, i + 1, _searchclass);
			}
		}
	}

}
