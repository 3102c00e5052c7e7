/*
 * Registers and starts an i-mobile spot and installs a listener that keeps the static isReady flag
 * current. It reports the outcome to the runtime at level "inline": "isReady" on success and the
 * failure reason's string on failure. DisplayImobileInterstitialFunction reads isReady for its
 * return value, so this call comes first. The result is null; exceptions are printed and
 * swallowed.
 */
package calmedex.ane.android.function;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

public class PrePareImobileInterstitialFunction implements FREFunction {
	/**
	 * Shared across instances and written from the SDK callbacks; stays false until a ready
	 * callback arrives.
	 */
	public static boolean isReady = false;
	/* アプリ本体が呼び出す時の処理 */
	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			String partnerId = args[0].getAsString();
			String mediaId = args[1].getAsString();
			String spotId = args[2].getAsString();

			Activity activity = context.getActivity();
			/* 広告枠の登録 */
			ImobileSdkAd.registerSpotInline(activity, partnerId, mediaId,
					spotId);
			/* アドスタート */
			ImobileSdkAd.start(spotId);
			
			/* イベントを設定します */
			ImobileSdkAd.setImobileSdkAdListener(spotId,
					new ImobileSdkAdListener() {

						@Override
						public void onAdReadyCompleted() {
							// readyの時にここに入ります。
							isReady = true;
							// イベントを送信
							if (context != null) {
								context.dispatchStatusEventAsync("isReady",
										"inline");
							}
						}

						@Override
						public void onFailed(FailNotificationReason reason) {
							isReady = false;
							// もし広告を読み込めなかった場合はここに入ります。
							// イベントを送信
							if (context != null) {
								context.dispatchStatusEventAsync(
										reason.toString(), "inline");
							}
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
