/*
 * AIR native extension entry point: every createContext call builds a new ImobileContext and
 * ignores its argument, while initialize and dispose do nothing.
 */
package calmedex.ane.android;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ImobileExtension implements FREExtension {
    public FREContext createContext(String arg) {
    	FREContext context = new ImobileContext();
        return context;
    }

    public void initialize() {
    }

    public void dispose() {
    }
}
