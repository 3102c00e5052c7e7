/*
 * Registers and starts an i-mobile ad spot from the partner, media and spot ids, attaches an
 * ImobileBannerFrameLayout at the bottom centre of the activity content, asks the SDK to show the
 * ad in it, then hides every view of that class by walking the window's view tree. A listener
 * keeps the ready field current and reports it to the runtime as a "true" or "false" status event
 * at level "banner". The returned object carries ready as it stands when call finishes.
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

import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

public class DisplayImobileBannerFunction implements FREFunction {
	/**
	 * Written by the listener callbacks and read once per call for the return value; starts false
	 * on each new instance.
	 */
	private boolean ready;

	public DisplayImobileBannerFunction() {
		ready = false;
	}

	/* アプリ本体が呼び出す時の処理 */
	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		FREObject fre_return = null;
		try {
			// args[0] to args[2] are partner, media and spot ids; args[3] must parse as an integer
			// or the call ends in the catch below and returns null.
			final String partnerId = args[0].getAsString();
			final String mediaId = args[1].getAsString();
			final String spotId = args[2].getAsString();
			int showX = Integer.valueOf(args[3].getAsString());

			final Activity activity = context.getActivity();

			// The spot is registered and started before showAd refers to it by spotId.
			ImobileSdkAd.registerSpotInline(activity, partnerId, mediaId,
					spotId);
			
			
			/* アドスタート */
			ImobileSdkAd.start(spotId);

			/* 準備が出来次第、広告が表示されるレイアウトを登録します */
			ImobileBannerFrameLayout imobileAdLayout = new ImobileBannerFrameLayout(
					activity);
			
			
			// 位置決め
			FrameLayout.LayoutParams imobileAdLayoutParam = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

			imobileAdLayoutParam.gravity = Gravity.BOTTOM
					| Gravity.CENTER_HORIZONTAL;
			activity.addContentView(imobileAdLayout, imobileAdLayoutParam);
			
			ImobileSdkAd.showAd(activity, spotId, imobileAdLayout, true);

			View decorView = activity.getWindow().getDecorView();

			if (decorView != null) {
				// Hides the new layout, and any earlier ones of the same class, right after
				// showing; VisibleImobileBannerFunction later toggles it through the same
				// class-name match.
				visibleViewClassStructure(decorView, false,
						"calmedex.ane.android.function.ImobileBannerFrameLayout");
			}
			
			

			/* イベントを設定します */
			ImobileSdkAd.setImobileSdkAdListener(spotId,
					new ImobileSdkAdListener() {

						@Override
						public void onAdReadyCompleted() {
							// 準備が完了し、広告を出す準備が出来たらここに入ります。
							System.err.println("DisplayImobileBannerFunction onAdReadyCompleted : ");
							ready = true;
							// イベントを送信
							if (context != null) {
								context.dispatchStatusEventAsync("true",
										"banner");
							}
						}

						@Override
						public void onFailed(FailNotificationReason reason) {
							// もし広告を読み込めなかった場合はここに入ります。
							System.err.println("DisplayImobileBannerFunction : " + reason.toString());
							ready = false;
							// イベントを送信
							if (context != null) {
								context.dispatchStatusEventAsync("false",
										"banner");
							}
						}
					});

			// ready reflects only the callbacks received so far, so on a fresh instance it is
			// false unless onAdReadyCompleted has already fired; the outcome also reaches the
			// runtime through the status event.
			fre_return = FREObject.newObject(ready);
		} catch (Exception e) {
			// Any failure, including missing arguments, leads to null being returned.
			e.printStackTrace();
			fre_return = null;
		}
		return fre_return;
	}

	public void visibleViewClassStructure(View v, boolean f, String _searchclass) {
		visibleViewClassStructure(v, 0, f, _searchclass);
	}

	public void visibleViewClassStructure(View v, int i, boolean f,
			String _searchclass) {
		// Matches the exact runtime class name, so subclasses are not matched and the string must
		// follow the class's package and name.
		if (v.getClass().getName().equals(_searchclass)) {

			if (f) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.INVISIBLE);
			}
		}
		// Recurses depth-first into every child of a group, so matches nested at any level are
		// reached.
		if (ViewGroup.class.isAssignableFrom(v.getClass())) {
			ViewGroup vg = (ViewGroup) v;
			for (int n = 0; n < vg.getChildCount(); n++) {
				View child = vg.getChildAt(n);
				visibleViewClassStructure(child, i + 1, f, _searchclass);
			}
		}
	}

}
