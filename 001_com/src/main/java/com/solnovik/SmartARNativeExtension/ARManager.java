/*
 * Bridges an Adobe AIR native extension to a native AR core reached through JNI, plus Android
 * permission screens, still-image saving and a screen-recorder service. Each public nested FRE
 * function class wraps one call from the AIR side and forwards it to a private ARManager method,
 * which calls the matching native method with the core handle stored in sarCore. Most functions do
 * nothing once createSmartAR has recorded a failed core, so createSmartAR must run first, followed
 * by init and start, before the render loop exchanges byte arrays. Results flow back either as
 * returned byte arrays or as asynchronous status events named by string.
 */
package com.solnovik.SmartARNativeExtension;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceView;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.solnovik.SmartARNativeExtension.common.BuildCheck;
import com.solnovik.SmartARNativeExtension.service.ScreenRecorderService;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static com.solnovik.SmartARNativeExtension.SmartARNativeExtension.context;
import static com.solnovik.SmartARNativeExtension.SmartARNativeExtension.dispatchStatusEventAsync;

public class ARManager
{
    /**
     * Runs only when the core was created; resumes the native session, and the screen recording if
     * one was started, then tells the AIR side with an event.
     */
    public static class FREResumeFunction extends FREARFunction{ public FREResumeFunction(ARManager control) { super(control); } @Override public FREObject processFunction(FREContext context, FREObject[] args) throws Exception{ if(!control.isSarCoreCreateFailed()){ control.resume(); dispatchStatusEventAsync("resume_complete_ar_event"); } return null; }}

    /**
     * カメラ画像を受け渡し、更新されたパラメータをByteArrayで返す
     */
    public static class FRERenderFunction extends FREARFunction
    {
        public FRERenderFunction(ARManager control) { super(control); }

        @Override
        public FREObject processFunction(FREContext context, FREObject[] args) throws Exception
        {
            // A failed core means the native handle cannot be used, so no frame is copied and the
            // caller gets null.
            if( control.isSarCoreCreateFailed() )
                return null;

            // 画像入力
            FREByteArray inBytesObject = (FREByteArray)args[0];
            // The byte array's contents are readable only between acquire and release.
            inBytesObject.acquire();

            // Ints are read in native byte order, so the native side sees the pixel words as it
            // wrote them.
            IntBuffer inBuff = inBytesObject.getBytes().order(ByteOrder.nativeOrder()).asIntBuffer();

            control.copyRgbBuffer(inBuff);

            // The input is released before the output array is created, so only one byte array is
            // acquired at any time.
            inBytesObject.release();

            // パラメータ出力
            FREByteArray outBytesObject = FREByteArray.newByteArray();
            // The length must be set before acquire because the buffer size is fixed while
            // acquired; with two targets it is 32 + 2 * 24 = 80 bytes.
            outBytesObject.setProperty("length", FREObject.newObject(control.getParameterLength()));
            outBytesObject.acquire();

            IntBuffer outBuff = outBytesObject.getBytes().order(ByteOrder.nativeOrder()).asIntBuffer();

            // The native side fills the output with the current tracking parameters for all
            // registered targets.
            control.updateParameter(outBuff);

            outBytesObject.release();

            return outBytesObject;
        }
    }

    /**
     * Closes the AIR activity only when the core was created; finishAndRemoveTask also drops it
     * from recents on Lollipop and later, while older devices only finish it.
     */
    public static class FREExitFunction extends FREARFunction {  public FREExitFunction(ARManager control) { super(control); } @Override public FREObject processFunction(FREContext context, FREObject[] args) throws Exception{ if(!control.isSarCoreCreateFailed()){ if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { SmartARNativeExtension.context.getActivity().finishAndRemoveTask(); } else { SmartARNativeExtension.context.getActivity().finish(); } } return null; } }

    public static class FREFinishFunction extends FREARFunction
    {  public FREFinishFunction(ARManager control) { super(control); }

        @Override
        public FREObject processFunction(FREContext context, FREObject[] args) throws Exception
        {
            if(!control.isSarCoreCreateFailed())
            {
                // finish pauses first, so an active screen recording is paused before the native
                // surface is torn down.
                control.finish();
                dispatchStatusEventAsync("finished_complete_ar_event");
            }
            return null;
        }
    }

    /**
     * Pausing also pauses the recorder service when recording is active, then reports completion
     * by event.
     */
    public static class FREPauseFunction extends FREARFunction { public FREPauseFunction(ARManager control) { super(control); } @Override public FREObject processFunction(FREContext context, FREObject[] args) throws Exception{ if(!control.isSarCoreCreateFailed()){ control.pause(); dispatchStatusEventAsync("pause_complete_ar_event");} return null; } } ;

    /**
     * Clears the native recognizer and the local target count, so the next render output shrinks
     * to the 32-byte header.
     */
    public static class FREResetFunction extends FREARFunction {public FREResetFunction(ARManager control){ super(control); } @Override public  FREObject processFunction(FREContext context,FREObject[] args) throws Exception{ if(!control.isSarCoreCreateFailed()){ control.resetRecognizer(); } return null; } }
    /**
     * The first argument turns native recognition on or off.
     */
    public static class FREToggleRecognizerFunction extends FREARFunction { public FREToggleRecognizerFunction(ARManager control){ super(control); } @Override public FREObject processFunction(FREContext context, FREObject[] args) throws Exception{ if(!control.isSarCoreCreateFailed()){ control.toggleRecognizer(args[0].getAsBool()); } return null; } }
    /**
     * Allocates a 20-byte array (five ints) that the native camera switch fills with its new setup
     * values, the same layout init returns.
     */
    public static class FREChangeCameraFunction extends FREARFunction{ public  FREChangeCameraFunction(ARManager control){ super(control); } @Override  public FREObject processFunction(FREContext context,FREObject[] args) throws Exception{ if(control.isSarCoreCreateFailed()){ return null; } FREByteArray  obj = FREByteArray.newByteArray(); obj.setProperty("length",FREObject.newObject(control.getSetupParameterLength())); obj.acquire(); IntBuffer buff = obj.getBytes().order(ByteOrder.nativeOrder()).asIntBuffer(); control.changeCamera(buff); obj.release(); return obj; } }
    /**
     * Screen coordinates arrive as integers scaled by 10000 and are converted back to floats, so
     * 5000 becomes 0.5F before the native unproject call.
     */
    public static class FREUnprojectFunction extends  FREARFunction { public FREUnprojectFunction(ARManager control){  super(control); } @Override public FREObject processFunction(FREContext context, FREObject[] args) throws Exception{ if(!control.isSarCoreCreateFailed()){ int id = args[0].getAsInt(); float x = args[1].getAsInt() * 0.0001F; float y = args[2].getAsInt() * 0.0001F; control.unproject(id, x, y); } return null; } }

    /**
     * The integer argument is passed as the target id; the local count grows, which enlarges later
     * render outputs.
     */
    public static class FREAddTargetFunction extends FREARFunction{ public FREAddTargetFunction(ARManager control){ super(control); } @Override public FREObject processFunction(FREContext context, FREObject[] args) throws Exception{ if( !control.isSarCoreCreateFailed() ){ control.addTarget(args[0].getAsInt()); } return null; } }

    /**
     * The local count stops at zero, but the native removal is still requested for any id.
     */
    public static class FRERemoveTargetFunction extends FREARFunction{ public FRERemoveTargetFunction(ARManager control){ super(control); } @Override public FREObject processFunction(FREContext context, FREObject[] args) throws Exception{ if( !control.isSarCoreCreateFailed() ){ control.removeTarget(args[0].getAsInt()); } return null; } }

    /**
     * Asks the native core for a still image; the result comes back later through
     * capturedStillImage.
     */
    public static class FRECaptureImageRequestFunction extends FREARFunction { public  FRECaptureImageRequestFunction(ARManager control){ super(control); } @Override public FREObject processFunction(FREContext context, FREObject[] args) throws Exception{ if(!control.isSarCoreCreateFailed()){ control.captureRequest(); } return null; } }

    /**
     * Copies the stored still image into a new byte array of the same byte capacity, in native int
     * order, for the AIR side to read.
     */
    public static class FREGetCaptureImageFunction extends FREARFunction{ public FREGetCaptureImageFunction(ARManager control){ super(control); } @Override  public FREObject processFunction(FREContext context, FREObject[] args) throws Exception{ if(control.isSarCoreCreateFailed()){ return null; } FREByteArray obj = FREByteArray.newByteArray(); obj.setProperty("length",FREObject.newObject(control.stillBuffer.capacity())); obj.acquire(); IntBuffer buff = obj.getBytes().order(ByteOrder.nativeOrder()).asIntBuffer(); buff.put(control.stillBuffer.asIntBuffer()); obj.release();  return obj; } }

    /**
     * Arguments are the pixel bytes, then width and height; the bytes are passed to the native
     * JPEG save while the array is acquired.
     */
    public static class FRESaveCapturedStillImageFunction extends FREARFunction {public FRESaveCapturedStillImageFunction(ARManager control){super(control);} @Override public FREObject processFunction(FREContext context, FREObject[] args) throws Exception{ if(!control.isSarCoreCreateFailed()){ FREByteArray buffobj = (FREByteArray) args[0]; int width = args[1].getAsInt(); int height = args[2].getAsInt(); buffobj.acquire(); IntBuffer buff = buffobj.getBytes().asIntBuffer(); control.saveCapturedStillImage(buff,width,height); buffobj.release(); } return null; } }

    public static class FREPermissionOpenFunction extends FREARFunction {public FREPermissionOpenFunction(ARManager control){super(control);} @Override public FREObject processFunction(FREContext context, FREObject[] args) throws Exception
        {
            // Opening the settings screen needs no native core, so this runs even when core
            // creation failed.
            control.openPermission();
            return null;
        }
    }

    public static class FRECameraPermissionStatusFunction extends FREARFunction
    {
        public FRECameraPermissionStatusFunction(ARManager control) { super(control); }

        @Override public FREObject processFunction(FREContext context, FREObject[] args) throws Exception
        {
            // Returns the ordinal of an AuthorizationStatus value for the camera permission, such
            // as 0 for Authorized.
            return control.isSarCoreCreateFailed()? null : FREObject.newObject(control.getPermissionStatus(Manifest.permission.CAMERA));
        }
    }

    /**
     * Reports external-storage write permission with the same ordinal encoding as the camera
     * check.
     */
    public static class FRECameraRollPermissionStatusFunction extends FREARFunction { public FRECameraRollPermissionStatusFunction(ARManager control) { super(control); } @Override public FREObject processFunction(FREContext context, FREObject[] args) throws Exception{ return control.isSarCoreCreateFailed()? null : FREObject.newObject(control.getPermissionStatus(Manifest.permission.WRITE_EXTERNAL_STORAGE)); } }

    /**
     * Reports microphone permission with the same ordinal encoding.
     */
    public static class FRERecordAudioPermissionStatusFunction extends FREARFunction { public FRERecordAudioPermissionStatusFunction(ARManager control) { super(control); } @Override public FREObject processFunction(FREContext context, FREObject[] args) throws Exception{ return control.isSarCoreCreateFailed()? null : FREObject.newObject(control.getPermissionStatus(Manifest.permission.RECORD_AUDIO)); } }

    /**
     * The first argument, read through AneUtil, tells the permission activity whether this is the
     * first request.
     */
    public static class FRERequestPermissionARFunction extends FREARFunction {public FRERequestPermissionARFunction(ARManager control){ super(control); } @Override public FREObject processFunction(FREContext context, FREObject[] args) throws Exception{ if(!control.isSarCoreCreateFailed()){ control.requestPermissionForAR(AneUtil.getBooleanFromFREObject(args[0])); } return null; } }

    /**
     * Forwards the target id to the native appearance call.
     */
    public static class FREAppearanceTargetFunction extends FREARFunction{  public FREAppearanceTargetFunction(ARManager control){ super(control); } @Override public FREObject processFunction(FREContext context, FREObject[] args) throws Exception { if( !control.isSarCoreCreateFailed() ){ control.appearanceTarget(args[0].getAsInt()); } return null; } }

    /**
     * Reports true on Lollipop and later, judged by BuildCheck, without touching the native core.
     */
    public static class FRESupportedScreenRecordFunction extends FREARFunction{  public FRESupportedScreenRecordFunction(ARManager control){ super(control); } @Override public FREObject processFunction(FREContext context, FREObject[] args) throws Exception { return FREObject.newObject(BuildCheck.isLollipop()); } }

    /**
     * Opens CaptureActivity, which starts the screen-capture setup; not gated on the core state.
     */
    public static class FRESetupScreenRecordFunction extends FREARFunction{  public FRESetupScreenRecordFunction(ARManager control){ super(control); } @Override public FREObject processFunction(FREContext context, FREObject[] args) throws Exception { control.setupScreenRecorder(); return null; } }

    /**
     * Recording start is not gated on the core state and sets the flag that makes pause and resume
     * forward to the service.
     */
    public static class FREStartScreenRecordFunction extends FREARFunction{  public FREStartScreenRecordFunction(ARManager control){ super(control); } @Override public FREObject processFunction(FREContext context, FREObject[] args) throws Exception { control.startScreenRecorder(); return null; } }

    public static class FREStopScreenRecordFunction extends FREARFunction{  public FREStopScreenRecordFunction(ARManager control){ super(control); } @Override public FREObject processFunction(FREContext context, FREObject[] args) throws Exception { control.stopScreenRecorder(); return null; } }

    /**
     * Arguments are the video file path and the title used in the share sheet.
     */
    public static class FREShareScreenRecordFunction extends FREARFunction{  public FREShareScreenRecordFunction(ARManager control){ super(control); } @Override public FREObject processFunction(FREContext context, FREObject[] args) throws Exception { control.shareScreenRecorder(args[0].getAsString(), args[1].getAsString()); return null; } }

    /**
     * Not gated on the core state; returns a 20-byte array (five ints) filled by native camera
     * setup.
     */
    public static class FREInitFunction extends FREARFunction{ public  FREInitFunction(ARManager control){ super(control); } @Override  public FREObject processFunction(FREContext context,FREObject[] args) throws Exception{ FREByteArray  obj = FREByteArray.newByteArray(); obj.setProperty("length",FREObject.newObject(control.getSetupParameterLength())); obj.acquire(); IntBuffer buff = obj.getBytes().order(ByteOrder.nativeOrder()).asIntBuffer(); control.init(buff); obj.release(); return obj; } }

    /**
     * Must run before every gated function, since it sets both the native handle and the failure
     * flag they check.
     */
    public static class FRECreateSmartARFunction extends FREARFunction{public  FRECreateSmartARFunction(ARManager control){ super(control); } @Override  public FREObject processFunction(FREContext context,FREObject[] args) throws Exception{ control.createSmartAR(); return null; } }

    public static class FREStartFunction extends FREARFunction
    {
        public FREStartFunction(ARManager control) { super(control); }

        @Override
        public FREObject processFunction(FREContext context, FREObject[] args) throws Exception
        {
            if( !control.isSarCoreCreateFailed() ){
            // start is the first launch and reuses the resume completion event.
            control.start();
            dispatchStatusEventAsync("resume_complete_ar_event");
            }
            return null;
        }
    }

    // ARManager を保持し、例外を FREObject に変換して返す共通の基底クラス
    private static class FREARFunction implements FREFunction
    {
        /**
         * The shared ARManager each function forwards to; set once in the constructor.
         */
        protected ARManager control;

        public FREARFunction(ARManager control) { this.control = control; }

        @Override
        public final FREObject call(FREContext context, FREObject[] args)
        {
            FREObject result;
            // Any exception from a subclass is caught here, so the AIR runtime always receives a
            // value instead of a thrown error.
            try {
                result = processFunction(context, args);
            } catch (Exception e) {
                // The caller receives the exception's text as a string object rather than an
                // error.
                result = processException(e);
            }
            return result;
        }

        protected FREObject processException(Exception e)
        {
            FREObject result;
            try {
                // Creating an FRE object can fail when called off the runtime thread; the message
                // then goes out as a log event and the result is null.
                result = FREObject.newObject(e.toString());
            } catch (FREWrongThreadException wrongThread) {
                dispatchStatusEventAsync("log_event", e.getMessage());
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        /**
         * Default body for subclasses that do not override it; it returns null.
         */
        protected FREObject processFunction(FREContext context, FREObject[] args) throws Exception
        {
            return null;
        }
    }

    // Smart AR CMN SDK JNI Call

    //インスタンス生成
    private native long nativeCreate(Context context);

    //インスタンス生成判定
    private native boolean nativeCreateFailed(long objAddr);

    //インスタンス削除
    private native void nativeDestroy(long objAddr);

    //カメラ初期設定設定
    private native void nativeInitializeCameraSettings(long objAddr,
                                                       Context context, SurfaceView surface,
                                                       int androidCameraAPI, int width, int height, int targetFps, int minFps, int maxFps,
                                                       int parameterLength, IntBuffer buffer);

    //起動
    private native void nativeStart(long objAddr, SurfaceView surface);

    //終了
    private native void nativeDestroySurface(long objAddr);

    //パラメータ更新
    private native void nativeUpdateParameter(long objAddr, IntBuffer buffer);

    //画像データ更新
    private native void nativeCopyRgbBuffer(long objAddr, IntBuffer buffer);

    //AR復帰
    private native void nativeResume(long objAddr, SurfaceView surface);

    //AR一時停止
    private native void nativePause(long objAddr);

    //認識リセット
    private native void nativeResetRecognizer(long objAddr);

    //認識のオン/オフ
    private native void nativeToggleRecognizer(long objAddr, boolean modelCapture);

    //カメラ変更
    private native void nativeChangeCamera(long objAddr,SurfaceView surface, Context context,IntBuffer buffer);

    //RGB画像データを保存
    private native void nativeSaveCapturedStillImage(long objAddr,String dir,IntBuffer buffer,int width,int height);

    //画面座標のUnproject
    private native void nativeUnproject(long objAddr,int type, float x,float y);

    // 静止画開始
    private native void nativeCaptureStillImage(long objAddr);

    //認識開始
    private native void nativeAddTarget(long objAddr, int id);

    //認識停止
    private native void nativeRemoveTarget(long objAddr,int id);

    /****屏幕尺寸改变*****/
    private native void nativeSurfaceChanged(long objAddr, int width, int height);
    /****camera API selection*****/
    private native int nativeChangeAndroidCameraAPI(long objAddr, boolean isAllowed2);
    /****supported camera API features*****/
    private native void nativeGetAndroidCameraAPIFeature(long objAddr, int[] feature, int length);
    /****isAndroidCameraAPI2Available*****/
    private native void nativeIsAndroidCamera2Available(long objAddr,Context ctx,int[] supporting,int length);
    /****appearance target*****/
    private native void nativeAppearanceTarget(long objAddr,int id);

    /**
     * Gives the native initialization result code that createSmartAR maps to a SmartTypes value.
     */
    private native int nativeSmartInitResultCode(long objAddr);

    private static String TAG = ARManager.class.getSimpleName();

    /**
     * Each constant carries the integer used for camera hardware support, with -1 meaning not yet
     * initialized.
     */
    public enum CameraSupportedHardware
    {
        //初期化されていない場合
        ANDROID_CAMERA_SUPPORTED_HARDWARE_INVALID(-1),

        ANDROID_CAMERA_SUPPORTED_HARDWARE_LIMITED(0),

        ANDROID_CAMERA_SUPPORTED_HARDWARE_FULL(1),

        ANDROID_CAMERA_SUPPORTED_HARDWARE_LEGACY(2),

        ANDROID_CAMERA_SUPPORTED_HARDWARE_LEVEL_3(3)
        ;

        private int value;

        private CameraSupportedHardware(int value) {
            this.value = value;
        }

        public int getValue(){
            return this.value;
        }
    }

    public enum CameraApiLevel
    {
        ANDROID_CAMERA_API_LEVEL_INVALID,
        ANDROID_CAMERA_API_LEVEL_1,
        ANDROID_CAMERA_API_LEVEL_2
    }

    /**
     * Maps the native result codes to names; only values listed here can be converted.
     */
    public enum SmartTypes
    {
        OK(0),
        ERROR_UNINITIALIZED(0x808C0000),
        ERROR_ALREADY_INITIALIZED(0x808C0001),
        ERROR_OUT_OF_MEMORY(0x808C0002),
        ERROR_NOT_STOPPED(0x808C0003),
        ERROR_NOT_EMPTY(0x808C0004),
        ERROR_INVALID_VALUE(0x808C0005),
        ERROR_INVALID_POINTER(0x808C0006),
        ERROR_ALREADY_REGISTERED(0x808C0007),
        ERROR_NOT_REGISTERED(0x808C0008),
        ERROR_ALREADY_STARTED(0x808C0009),
        ERROR_NOT_STARTED(0x808C000A),
        ERROR_NOT_REQUIRED(0x808C000B),
        ERROR_VERSION_MISSMATCH(0x808C000C),
        ERROR_NO_DICTIONARY(0x808C000D),
        ERROR_BUSY(0x808C000E),
        ERROR_EXPIRED_LICENSE(0x808C0011),
        ERROR_INVALID_DICTIONARY(0x808C0013),
        ;
        public final int TYPE;
        SmartTypes(int n){this.TYPE=n;}
        /**
         * Linear search over all constants; an unknown code returns null, which createSmartAR
         * treats as a generic init error.
         */
        public static SmartTypes convertEnumFromInt(int from){ for (SmartTypes x:SmartTypes.values()){ if(from == x.TYPE) return x; } return null; }
    }

    /**
     * Status is sent to AIR as the ordinal, so the order of these constants is part of the
     * protocol: Authorized 0, Denied 3, NotCheck 4.
     */
    public enum AuthorizationStatus
    {
        Authorized,     //ユーザーが許可する状態
        Restricted,
        NotDetermined,   //状態が決定されていない
        Denied,          //ユーザーが拒絶する状態
        NotCheck         //許可されておらず、許可理由の説明も不要な状態
    }

    private static final int SMART_INIT_ERROR_DIALOG = 1;
    private static final int SMART_EXPIRED_LICENSE_DIALOG = 2;

    private static final String CAPTURE_DIRECTORY = "CalmedexAR";
    private static final String CALMEDEX_DIRECTORY = "calmedex";
    private static final String CAPTURE_FILE_EXTENSION = "jpg";
    private static final String CAPTURE_FILE_NAME_PREFIX = "capture";

    /**
     * Handle of the native core passed to every native method; zero until createSmartAR succeeds
     * in creating one.
     */
    private long sarCore = 0; // SmartAR C++ Core Instance
    /**
     * Set by createSmartAR from the native check; while true, most FRE functions return null
     * without any native call.
     */
    private boolean sarCoreCreateFailed;

    /**
     * Number of added targets, used to size the render output; kept at zero or above by
     * removeTarget.
     */
    private int numTarget = 0; //認識対象数

    /**
     * Computed by init from the native setup values as a byte count of four bytes per pixel.
     */
    private int rgbBufferSize;

    /**
     * Latest still image handed in by capturedStillImage; released by finish.
     */
    private ByteBuffer stillBuffer = null;

    /**
     * Whether the latest still image had width and height swapped, as reported with the capture
     * event.
     */
    private boolean stillChangeWidthHeight = false;

    /**
     * Passed as the surface argument to native init, start, resume and camera change.
     */
    private SurfaceView mDummyView = null;

    private File picturePath;

    /**
     * True between startScreenRecorder and stopScreenRecorder; pause and resume use it to drive
     * the recorder service.
     */
    private boolean startedScreenRecording = false;

    public enum RecognitionMode
    {
        TARGET_TRACKING,
        SCENE_MAPPING
    }

    private void createSmartAR(){
        // A handle is created only once; later calls reuse it and only re-read the failure state.
        if( sarCore <= 0){
            sarCore = nativeCreate(context.getActivity().getApplicationContext());
        }

        // The failure flag is refreshed on every call, so a later call can report the same failure
        // again.
        sarCoreCreateFailed = nativeCreateFailed(sarCore);

        if(sarCoreCreateFailed){
            ARManager.SmartTypes resultCode = ARManager.SmartTypes.convertEnumFromInt(nativeSmartInitResultCode(sarCore));
            // An unrecognized native code is reported as the generic init error.
            if (resultCode == null) {
                dispatchStatusEventAsync("log_event","sarCoreCreateFailed "+"SMART_INIT_ERROR_DIALOG");
                return;
            }
            switch(resultCode){
                // An expired license gets its own log message; every other code falls through to
                // the generic error.
                case ERROR_EXPIRED_LICENSE:
                    dispatchStatusEventAsync("log_event","sarCoreCreateFailed "+"ERROR_EXPIRED_LICENSE");
                    break;
                case ERROR_ALREADY_INITIALIZED:
                case ERROR_BUSY:
                case ERROR_INVALID_DICTIONARY:
                case ERROR_INVALID_POINTER:
                case ERROR_INVALID_VALUE:
                case ERROR_NOT_EMPTY:
                case ERROR_NOT_REGISTERED:
                case ERROR_NOT_REQUIRED:
                case ERROR_NOT_STARTED:
                case ERROR_NOT_STOPPED:
                case ERROR_NO_DICTIONARY:
                case ERROR_OUT_OF_MEMORY:
                case ERROR_UNINITIALIZED:
                case ERROR_VERSION_MISSMATCH:
                default:
                    dispatchStatusEventAsync("log_event","sarCoreCreateFailed "+"SMART_INIT_ERROR_DIALOG");
                    break;
            }
        }
    }

    private boolean isSarCoreCreateFailed()
    {
        return sarCoreCreateFailed;
    }

    private void init(IntBuffer intBuffer){
        int width = -1;
        int height = -1;
        int parameterLength = getParameterLength();
        // Width, height and all frame-rate values are passed as -1, and the parameter length
        // reflects the current target count.
        nativeInitializeCameraSettings(sarCore,context.getActivity().getApplicationContext(),mDummyView,width,height,-1,-1,-1,-1,parameterLength,intBuffer);
        // The first two ints written by the native setup are multiplied with four bytes per pixel;
        // 640 and 480 give 1228800.
        rgbBufferSize = intBuffer.get(0) * intBuffer.get(1) * 4;
        // Signals the AIR side that the setup array is filled and start can follow.
        dispatchStatusEventAsync("ready_ar_event");
    }

    private void start(){
        nativeStart(sarCore,mDummyView);
    }

    private void finish(){
        // Pausing first stops native processing and any recording before the surface is destroyed.
        pause();
        nativeDestroySurface(sarCore);
        // The still buffer and its orientation flag are reset so a later capture starts fresh.
        if (stillBuffer != null) {
            stillChangeWidthHeight = false;
            stillBuffer.clear();
            stillBuffer = null;
        }
    }

    private void updateParameter(IntBuffer intBuff){
        nativeUpdateParameter(sarCore,intBuff);
    }

    private void copyRgbBuffer(IntBuffer intBuff){
        nativeCopyRgbBuffer(sarCore,intBuff);
    }

    private void resume(){
        // The recorder is resumed before the native session so both continue together.
        if (startedScreenRecording) {
            resumeScreenRecorder();
        }
        nativeResume(sarCore,mDummyView);
    }

    private void pause(){
        // The recorder is paused before the native session, the reverse of resume.
        if (startedScreenRecording) {
            pauseScreenRecorder();
        }
        nativePause(sarCore);
    }

    private void resetRecognizer(){
        // The count is cleared to match the emptied native recognizer.
        numTarget = 0;
        nativeResetRecognizer(sarCore);
    }

    private void toggleRecognizer(Boolean isTarget){
        nativeToggleRecognizer(sarCore,isTarget);
    }

    private void changeCamera(IntBuffer intBuff){
        nativeChangeCamera(sarCore,mDummyView,context.getActivity().getApplicationContext(),intBuff);
    }

    private void unproject(int messageId,float x,float y){
        nativeUnproject(sarCore,messageId,x,y);
    }

    private void captureRequest(){
        nativeCaptureStillImage(sarCore);
    }

    private void addTarget(int iterator){
        // The count is raised before the native call, so the next render output already includes a
        // slot for this target.
        numTarget++;
        nativeAddTarget(sarCore,iterator);
    }

    private void removeTarget(int key){
        // The guard keeps the count from going negative on extra removals.
        if (numTarget > 0) {
            numTarget--;
        }
        nativeRemoveTarget(sarCore,key);
    }

    private void appearanceTarget(int key){
        nativeAppearanceTarget(sarCore,key);
    }

    /**
     * Images go under external storage in calmedex/CalmedexAR, which is created when missing.
     * picturePath is kept so mediaScan can register the file just written.
     */
    private void saveCapturedStillImage(IntBuffer intBuff,int width,int height){
        // Images go under external storage in calmedex/CalmedexAR, created if absent.
        File directory = Environment.getExternalStorageDirectory();
        File directorySmartar = new File(directory.getAbsolutePath(), CALMEDEX_DIRECTORY);
        File pathCapture = new File(directorySmartar.getAbsolutePath(), CAPTURE_DIRECTORY);

        if (!pathCapture.exists()) {
            createDirectory(pathCapture);
        }
        // The chosen path is stored so mediaScan can register the same file after the native
        // write.
        picturePath = getUniquePicturePath(pathCapture, CAPTURE_FILE_NAME_PREFIX, CAPTURE_FILE_EXTENSION);
        nativeSaveCapturedStillImage(sarCore,picturePath.toString(),intBuff,width,height);
        // Registers the new JPEG with the media store, then the save completion event is sent.
        mediaScan();

        dispatchStatusEventAsync("save_complete_ar_event");
    }

    /**
     * Opens the system application-details settings for this package, where the user can change
     * permissions.
     */
    private void openPermission(){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getActivity().getApplicationContext().getPackageName(),null));
        context.getActivity().startActivity(intent);
    }

    /**
     * Before API 23, permissions are granted at install time, so the answer is always Authorized.
     */
    private int getPermissionStatus(String _permission){
        Activity activity = context.getActivity();
        if (Build.VERSION.SDK_INT < 23)
        {
            return AuthorizationStatus.Authorized.ordinal();
        }
        else
        {
            int ret = activity.checkSelfPermission(_permission);
            if(ret != PackageManager.PERMISSION_GRANTED){
                // A denied permission with no rationale needed is reported as NotCheck; otherwise
                // it is Denied.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(_permission) == false){
                    return AuthorizationStatus.NotCheck.ordinal();
                }else{
                    return AuthorizationStatus.Denied.ordinal();
                }
            }
            else
            {
                return AuthorizationStatus.Authorized.ordinal();
            }
        }
    }

    /**
     * Before API 23, success is reported at once as the string "true"; later versions show
     * PermissionActivity, which handles the request.
     */
    private void requestPermissionForAR(boolean firstRequested){

        if (Build.VERSION.SDK_INT < 23)
        {
            dispatchStatusEventAsync("result_requested_permissions_event","true");
        }
        else
        {
            Intent i = new Intent(context.getActivity().getApplication(), PermissionActivity.class);
            i.putExtra("FIRST_REQUESTED", firstRequested);
            context.getActivity().startActivity(i);
        }
    }

    protected boolean createDirectory(File newDir)
    {
        // mkdirs also creates the parent calmedex directory; its result is returned but not
        // checked by saveCapturedStillImage.
        boolean result = newDir.mkdirs();
        return result;
    }

    protected File getUniquePicturePath(File directory,String prefix,String extension)
    {
        final Date now = new Date();

        // Timestamps have second precision and a fixed locale, so the digits never depend on the
        // device language.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        final String dateStr = dateFormat.format(now);

        File picturePath = new File(directory, prefix + dateStr + "." + extension);
        // 1秒間に2回以上保存される時の為に不可である時ファイル名に番号を付ける
        int addingIndex = 1;
        // Saves in the same second get -1, -2 and so on, as in capture<timestamp>-1.jpg, until a
        // free name is found.
        while (picturePath.exists())
        {
            final String addingIndexStr = String.valueOf(addingIndex++);
            final String name = prefix + dateStr + "-" + addingIndexStr + "." + extension;
            picturePath = new File(directory, name);
        }
        return picturePath;
    }

    private int getParameterLength(){
        int paramerSize = getTargetDaraSize();
        // Four 8-byte header blocks plus 24 bytes per target; zero targets give 32, three give
        // 104.
        int paramLen =  8+8+8+8 + (paramerSize * numTarget);
        return paramLen;
    }

    /**
     * Six ints of four bytes each, so 24 bytes per target.
     */
    private int getTargetDaraSize(){
        return  6 * (Integer.SIZE/Byte.SIZE);
    }

    /**
     * Five ints of four bytes each, so 20 bytes for the setup array used by init and changeCamera.
     */
    private int getSetupParameterLength(){
        return 5 * (Integer.SIZE / Byte.SIZE);
    }


    /**
     * Stores the captured image and notifies AIR, adding the stillChangeWidthHeight code when the
     * orientation flag is set.
     */
    protected void capturedStillImage(ByteBuffer buffer,boolean changeWidthHeight)
    {
        stillBuffer = buffer;
        stillChangeWidthHeight = changeWidthHeight;
        if (stillChangeWidthHeight){
            dispatchStatusEventAsync("capture_complete_ar_event", "stillChangeWidthHeight");
        } else {
            dispatchStatusEventAsync("capture_complete_ar_event");
        }
    }

    protected void  mediaScan(){
        String filePath = null;
        String mimeType = null;
        // The path and JPEG type are sent together only when a picture was just saved.
        if (picturePath != null) {
            filePath = picturePath.toString();
            mimeType = "image/jpeg";
        }
        MediaScannerConnection.scanFile(context.getActivity().getApplicationContext(), new String[] {filePath}, new String[] {mimeType}, new MediaScannerConnection.OnScanCompletedListener()
        {
            @Override
            public void onScanCompleted(String path, Uri uri) {

                Log.d("MediaScannerConnection", "Scanned " + path + ":");
                Log.d("MediaScannerConnection", "-> uri=" + uri);

                // After scanning, the stored path is cleared so the next save sets its own.
                if (picturePath != null) {
                    picturePath = null;
                }

            }
        }
        );
    }

    /**
     * Launches the capture activity, which runs the screen-capture setup before recording can
     * start.
     */
    private void setupScreenRecorder() {
        Intent intent = new Intent(context.getActivity().getApplication(),  CaptureActivity.class);
        context.getActivity().startActivity(intent);
    }

    private void startScreenRecorder(){
        // The flag is set before the service is told to start, so a pause that follows will reach
        // the recorder.
        startedScreenRecording = true;
        Intent intent = new Intent(context.getActivity(), ScreenRecorderService.class);
        intent.setAction("com.solnovik.SmartARNativeExtension.service.ScreenRecorderService.ACTION_START");
        context.getActivity().startService(intent);
    }

    private void stopScreenRecorder(){
        // Clearing the flag stops pause and resume from sending actions to the service.
        startedScreenRecording = false;
        Intent intent = new Intent(context.getActivity(), ScreenRecorderService.class);
        intent.setAction("com.solnovik.SmartARNativeExtension.service.ScreenRecorderService.ACTION_STOP");
        context.getActivity().startService(intent);
    }

    /**
     * Called only from pause while recording is active; sends the pause action to the service.
     */
    private void pauseScreenRecorder(){
        Intent intent = new Intent(context.getActivity(), ScreenRecorderService.class);
        intent.setAction("com.solnovik.SmartARNativeExtension.service.ScreenRecorderService.ACTION_PAUSE");
        context.getActivity().startService(intent);
    }

    /**
     * Called only from resume while recording is active; sends the resume action to the service.
     */
    private void resumeScreenRecorder(){
        Intent intent = new Intent(context.getActivity(), ScreenRecorderService.class);
        intent.setAction("com.solnovik.SmartARNativeExtension.service.ScreenRecorderService.ACTION_RESUME");
        context.getActivity().startService(intent);
    }

    private void shareScreenRecorder(String _path, String _title) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The share intent has type video/avc, and the title goes into the title, subject and text
        // extras.
        shareIntent.setType("video/avc");
        shareIntent.putExtra(Intent.EXTRA_TITLE, _title);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, _title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, _title);
        File contentPath = new File(_path);

        // The file is shared through a file URI built from the given path.
        Uri uri = Uri.fromFile(contentPath);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // A chooser titled "Share with" lets the user pick the receiving app.
        context.getActivity().startActivity(Intent.createChooser(shareIntent, "Share with"));
    }


}
