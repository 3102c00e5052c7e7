// Stand-in for the device's microphone, which Robolectric's Android leaves out: an AudioRecord reads
// silence at the pace it records at, as a microphone delivers sound in real time.
package host;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final long bytesPerSecond;

    Microphone(AudioRecord record) {
        bytesPerSecond = (long) record.getSampleRate() * record.getChannelCount()
                * AudioFormat.getBytesPerSample(record.getAudioFormat());
    }

    /** Every AudioRecord made from now on reads from a microphone of its own. */
    public static void install() {
        ShadowAudioRecord.setSourceProvider(Microphone::new);
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        LockSupport.parkNanos(sizeInBytes * 1_000_000_000L / bytesPerSecond);
        Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
        return sizeInBytes;
    }
}
