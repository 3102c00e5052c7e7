/*
 * Returns the fixed string "Hello Calmedex 3" to the runtime, or null if creating the FREObject
 * throws FREWrongThreadException.
 */
package calmedex.ane.android.function;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class GetHelloWorldFunction implements FREFunction {

	/* アプリ本体が呼び出す時の処理 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject fre_return = null;
		try {
			fre_return = FREObject.newObject("Hello Calmedex 3");

		} catch (FREWrongThreadException e) {
			e.printStackTrace();
			fre_return = null;
		}
		return fre_return;
	}

}
