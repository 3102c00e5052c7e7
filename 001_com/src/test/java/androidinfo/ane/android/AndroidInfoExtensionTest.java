/*
 * Checks, through a simulated AIR runtime on a Robolectric activity, that the GetAndroidVersion
 * call returns the device's API level as an int.
 */
package androidinfo.ane.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Build;

import com.adobe.fre.AirRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidInfoExtensionTest {
    @Test
    public void getAndroidVersionGivesTheApiLevel() throws Exception {
        AirRuntime air = new AirRuntime(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(Build.VERSION.SDK_INT,
                air.call(AndroidInfoExtension.class.getName(), "GetAndroidVersion").getAsInt());
    }
}
