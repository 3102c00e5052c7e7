/*
 * Registers and starts an i-mobile spot from the partner, media and spot id arguments, then asks
 * the SDK to show icon ads, with the icon count from args[3] passed through ImobileIconParams. The
 * result is always null; exceptions are printed and swallowed.
 */
package calmedex.ane.android.function;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import jp.co.imobile.sdkads.android.ImobileIconParams;
import jp.co.imobile.sdkads.android.ImobileSdkAd;

public class DisplayImobileIconFunction implements FREFunction {

	/* アプリ本体が呼び出す時の処理 */
	@Override
	public FREObject call(final FREContext context, final FREObject[] args) {
		try {
			final String partnerId = args[0].getAsString();
			final String mediaId = args[1].getAsString();
			final String spotId = args[2].getAsString();
			// args[3] is a decimal string; a non-number throws here, before any SDK call is made.
			final int shownum = Integer.valueOf(args[3].getAsString());

			Activity activity = new Activity();
			activity = context.getActivity();

			DisplayMetrics dm = new DisplayMetrics();
			((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(dm);
			// Converts 75 dp to pixels with rounding: at density 2.0, 75 * 2.0 + 0.5 = 150.5,
			// truncated to 150.
			int dp = (int) (75 * dm.density + 0.5f);

			/* 広告枠の登録 */
			ImobileSdkAd.registerSpotInline(activity, partnerId, mediaId,
					spotId);

			/* アドスタート */
			ImobileSdkAd.start(spotId);

			// 位置決め
			FrameLayout.LayoutParams imobileAdLayoutParam = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, dp);

			imobileAdLayoutParam.gravity = Gravity.BOTTOM;

			ImobileIconParams params = new ImobileIconParams();

			params.setIconNumber(shownum);

			/* 広告を表示します */
			ImobileSdkAd.showAd(activity, spotId, 100, 100, true, params);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
