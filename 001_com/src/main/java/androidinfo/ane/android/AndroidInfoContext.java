/*
 * Supplies an AIR native extension context whose function table maps the name "GetAndroidVersion"
 * to a new GetAndroidVesionFunction each time the table is requested; dispose releases nothing.
 */
package androidinfo.ane.android;

import androidinfo.ane.android.function.GetAndroidVesionFunction;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class AndroidInfoContext extends FREContext
{

	public AndroidInfoContext(){}

	@Override
	public void dispose() {
	}
	
	@Override
	public Map getFunctions() {
		HashMap<String, FREFunction> result = new HashMap<String, FREFunction>();
		result.put("GetAndroidVersion", new GetAndroidVesionFunction());
		return result;
	}

}
