// Stand-in for the device's audio side of SoundPool, which Robolectric's Android leaves out: a load
// reads the file and reports the result to the load listener on the main looper, as a device does;
// unload answers whether the sample was loaded.
package host;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@Implements(SoundPool.class)
public class ShadowLoadingSoundPool extends ShadowSoundPool {
    private final Set<Integer> loaded = new HashSet<>();

    @Override
    @Implementation
    protected int load(String path, int priority) {
        int sampleId = super.load(path, priority);
        File file = new File(path);
        boolean readable = file.isFile() && file.canRead() && file.length() > 0;
        if (readable) {
            loaded.add(sampleId);
        }
        new Handler(Looper.getMainLooper()).post(() -> notifyPathLoaded(path, readable));
        return sampleId;
    }

    @Implementation
    protected boolean unload(int sampleId) {
        return loaded.remove(sampleId);
    }
}
