/*
 * Exposes this extension's ad and sharing functions to the AIR runtime. getFunctions gives the
 * runtime a map from call name to FREFunction, and the runtime uses it to find the Java function
 * behind each ActionScript call. The context holds no state of its own, so dispose has nothing to
 * release.
 */
package calmedex.ane.android;

import calmedex.ane.android.function.DisplayImobileBannerFunction;
import calmedex.ane.android.function.DisplayImobileIconFunction;
import calmedex.ane.android.function.DisplayImobileInterstitialFunction;
import calmedex.ane.android.function.GetHelloWorldFunction;
import calmedex.ane.android.function.IntentFunction;
import calmedex.ane.android.function.PrePareImobileInterstitialFunction;
import calmedex.ane.android.function.RemoveImobileInlineFunction;
import calmedex.ane.android.function.VisibleImobileBannerFunction;
import calmedex.ane.android.function.VisibleImobileInlineFunction;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class ImobileContext extends FREContext
{

	public ImobileContext(){}

	@Override
	public void dispose() {
	}
	
	@Override
	public Map getFunctions() {
		// A new map with new function instances is built on each call.
		HashMap<String, FREFunction> result = new HashMap<String, FREFunction>();
		// The keys are the names the ActionScript side calls: each class name less "Function".
		result.put("DisplayImobileBanner", new DisplayImobileBannerFunction());
		result.put("DisplayImobileIcon", new DisplayImobileIconFunction());
		result.put("PrePareImobileInterstitial", new PrePareImobileInterstitialFunction());
		result.put("DisplayImobileInterstitial", new DisplayImobileInterstitialFunction());
		result.put("RemoveImobileInline", new RemoveImobileInlineFunction());
		result.put("VisibleImobileBanner", new VisibleImobileBannerFunction());
		result.put("VisibleImobileInline", new VisibleImobileInlineFunction());
		result.put("GetHelloWorld", new GetHelloWorldFunction());
		// Intent shares an image file: ImobileExtensionTest shows it opening a chooser for an
		// existing file and doing nothing for a missing one.
		result.put("Intent", new IntentFunction());
		return result;
	}

}
