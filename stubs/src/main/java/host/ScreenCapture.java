// Stand-in for the system's media projection service, which Robolectric's Android leaves out: the
// screen capture consent's result carries a projection token, and the projection made from it
// answers the app's calls as one the user granted, so the app can make its virtual display on it.
package host;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import java.lang.reflect.Proxy;

public final class ScreenCapture {
    private ScreenCapture() {
    }

    /** The data of a granted consent: a token for a new projection. */
    public static Intent grant() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return token;
                        case "applyVirtualDisplayFlags":
                            return args[0];
                        case "getTaskId":
                            return -1;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "screen capture projection";
                        default:
                            // canProject*, isValid: true; start, stop, (un)registerCallback: nothing to do
                            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                });
        token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
    }
}
