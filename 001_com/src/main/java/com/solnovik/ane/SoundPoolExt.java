/*
 * Exposes Android's SoundPool to an Adobe AIR native extension: each created context owns one
 * SoundPool and maps the function names init, load, unload, play, stop and volume to handler
 * classes. init must run first, because it creates the pool, routes the hardware volume keys to
 * the music stream and registers a listener. That listener reports each finished load back to the
 * AIR side as a status event carrying the sample id. The other handlers read their arguments by
 * position, call the pool and return its result where there is one, or null when a call throws.
 * Disposing the context releases the pool.
 */
package com.solnovik.ane;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Map;

public class SoundPoolExt implements FREExtension
{
    public class SoundPoolExtContext extends FREContext
    {
        /**
         * One pool per context, so separate contexts keep separate sound sets.
         */
        public SoundPool soundPool;

        SoundPoolExtContext() {}

        @Override
        public void dispose()
        {
            // Releasing frees the pool's loaded samples, and nulling the field makes a second
            // dispose a no-op.
            if (soundPool != null)
            {
                soundPool.release();
                soundPool = null;
            }
        }

        @Override
        public Map<String, FREFunction> getFunctions()
        {
            // The keys are the names the AIR side calls, and a new map is built each time the
            // runtime asks for one.
            Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
            functions.put("init", new Initialize());
            functions.put("load", new Load());
            functions.put("unload", new Unload());
            functions.put("play", new Play());
            functions.put("stop", new Stop());
            functions.put("volume", new VolumeAdjust());

            return functions;
        }
    }

    @Override
    public FREContext createContext(String param)
    {
        // The parameter is ignored; every context starts without a pool until init is called.
        FREContext context = new SoundPoolExtContext();
        return context;
    }

    @Override
    public void dispose()
    {
        // 拡張機能がDisposeされたときに呼び出される

    }

    @Override
    public void initialize() {
        // 拡張機能が読み込まれたときに呼び出される
    }

    class Initialize implements FREFunction
    {
        @Override
        public FREObject call(FREContext context, FREObject[] args)
        {
            // Up to 16 streams can play at once; the third SoundPool argument is the sample-rate
            // quality, left at 0.
            final int MAX_STREAM = 16; //最大ストリーム数
            SoundPoolExtContext extContext = (SoundPoolExtContext)context;
            extContext.soundPool = new SoundPool(MAX_STREAM, AudioManager.STREAM_MUSIC, 0);
            // Makes the device volume keys adjust the music stream, which is the stream the pool
            // plays on, while the AIR activity is in front.
            context.getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // The listener is registered right after creation, so no load started through Load
            // misses its completion event.
            extContext.soundPool.setOnLoadCompleteListener(new LoadListener(extContext));

            return null;
        }
    }

    class Load implements FREFunction
    {
        @Override
        @SuppressWarnings("deprecation")
        public FREObject call(FREContext context, FREObject[] args)
        {
            SoundPoolExtContext extContext = (SoundPoolExtContext)context;
            FREObject result = null;
            try
            {
                // Expects a file path string in args[0] and loads it with priority 1. The sample
                // id comes back at once while decoding finishes asynchronously, and the completion
                // arrives through LoadListener.
                String path = args[0].getAsString();
                int id = extContext.soundPool.load(path, 1);
                result = FREObject.newObject(id);
            }
            catch (Exception e)
            {
                // On any failure, including init not having run, the message is logged and null is
                // returned.
                Log.i("Load", e.getMessage());
            }
            return result;
        }
    }

    class Unload implements FREFunction
    {
        @Override
        public FREObject call(FREContext context, FREObject[] args)
        {
            SoundPoolExtContext extContext = (SoundPoolExtContext)context;
            FREObject result = null;
            try
            {
                // Unloads by the sample id that Load returned and passes back SoundPool's success
                // flag.
                int id = args[0].getAsInt();
                boolean success = extContext.soundPool.unload(id);
                result =  FREObject.newObject(success);
            }
            catch (Exception e)
            {
                Log.i("Unload", e.getMessage());
            }
            return result;
        }
    }

    class Play implements FREFunction
    {
        @Override
        public FREObject call(FREContext context, FREObject[] args)
        {
            SoundPoolExtContext extContext = (SoundPoolExtContext)context;
            FREObject result = null;
            try
            {
                // Arguments by position are sample id, left and right volume, loop count and
                // playback rate; AIR numbers arrive as doubles and are narrowed to float.
                int id = args[0].getAsInt();
                float left = (float)args[1].getAsDouble();
                float right = (float)args[2].getAsDouble();
                int loop = args[3].getAsInt();
                float rate = (float)args[4].getAsDouble();
                // The returned stream id identifies this playback for Stop and VolumeAdjust;
                // SoundPool returns 0 when play fails.
                int streamId = extContext.soundPool.play(id, left, right, 1, loop, rate);
                result = FREObject.newObject(streamId);
            }
            catch (Exception e)
            {
                Log.i("Play", e.getMessage());
            }
            return result;
        }
    }

    class Stop implements FREFunction
    {
        @Override
        public FREObject call(FREContext context, FREObject[] args)
        {
            SoundPoolExtContext extContext = (SoundPoolExtContext)context;
            FREObject result = null;
            try
            {
                // Takes a stream id from Play, not a sample id; the function returns null either
                // way.
                int streamId = args[0].getAsInt();
                extContext.soundPool.stop(streamId);
            }
            catch (Exception e)
            {
                Log.i("Stop", e.getMessage());
            }
            return result;
        }
    }

    class VolumeAdjust implements FREFunction
    {
        @Override
        public FREObject call(FREContext context, FREObject[] args)
        {
            SoundPoolExtContext extContext = (SoundPoolExtContext)context;
            FREObject result = null;
            try
            {
                // Volume applies to one playing stream; the arguments are the stream id, then left
                // and right volume.
                int streamId = args[0].getAsInt();
                float left = (float)args[1].getAsDouble();
                float right = (float)args[2].getAsDouble();
                extContext.soundPool.setVolume(streamId, left, right);
            }
            catch (Exception e)
            {
                Log.i("VolumeAdjust", e.getMessage());
            }
            return result;
        }
    }

    class LoadListener implements SoundPool.OnLoadCompleteListener
    {
        final SoundPoolExtContext mContext;

        static final String SOUND_LOAD_COMPLETED = "SOUND_LOAD_COMPLETED";
        static final String SOUND_LOAD_FAILED = "SOUND_LOAD_FAILED";

        public LoadListener(SoundPoolExtContext context) { this.mContext = context; }

        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
        {
            // Status 0 is SoundPool's success code; any other value is reported as a failure.
            String name = (status == 0) ? SOUND_LOAD_COMPLETED : SOUND_LOAD_FAILED;
            // The event name carries the outcome, and the level carries the sample id as a string,
            // matching the id Load returned.
            this.mContext.dispatchStatusEventAsync(name, String.valueOf(sampleId));
        }
    }
}
