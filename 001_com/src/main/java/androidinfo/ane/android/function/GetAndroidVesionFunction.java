/*
 * Returns the device's API level, Build.VERSION.SDK_INT, to AIR as an FREObject; when
 * FREWrongThreadException is thrown it is swallowed and null is returned instead.
 */
package androidinfo.ane.android.function;

import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class GetAndroidVesionFunction implements FREFunction {
	@Override
	public FREObject call(FREContext freContext, FREObject[] freObject){
		FREObject frsult = null;
		try {
			frsult = FREObject.newObject(Build.VERSION.SDK_INT);
		} catch (FREWrongThreadException e) {}
		return frsult;
	}
}
