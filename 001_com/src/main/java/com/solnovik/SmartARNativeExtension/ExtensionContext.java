/*
 * Extension context that loads the native libraries smartar and sar_api when the class is
 * initialised and exposes the AR features to AIR as named functions. getFunctions creates one
 * ARManager and passes it to every function object, so all calls from AIR act on that shared
 * manager's state. dispose drops the manager and clears the static SmartARNativeExtension.context,
 * after which the extension's log and status-event helpers do nothing.
 */
package com.solnovik.SmartARNativeExtension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class ExtensionContext extends FREContext {
    static {
        // Load the SDK
        System.loadLibrary("smartar");
        // Both libraries load once per class loader, before any context instance exists; if either
        // cannot be found, class initialisation fails and no context can be created.
        System.loadLibrary("sar_api");
    }

    /**
     * Set only in getFunctions; null before that call and after dispose.
     */
    private ARManager manager;

    @Override
    public void dispose() {
        manager = null;
        SmartARNativeExtension.context = null;
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> functionMap = new HashMap<>();

        // Each call to getFunctions builds a new manager and overwrites this field; function
        // objects handed out earlier keep the manager they were built with.
        manager = new ARManager();
        // Keys are the names callers on the AIR side use to invoke these functions, so renaming a
        // key changes the call name that must be used there.
        functionMap.put("createAR", new ARManager.FRECreateSmartARFunction(manager));
        functionMap.put("initAR", new ARManager.FREInitFunction(manager));
        functionMap.put("startAR", new ARManager.FREStartFunction(manager));
        functionMap.put("finishAR", new ARManager.FREFinishFunction(manager));

        functionMap.put("pauseAR", new ARManager.FREPauseFunction(manager));
        functionMap.put("resumeAR", new ARManager.FREResumeFunction(manager));
        functionMap.put("renderAR", new ARManager.FRERenderFunction(manager));
        functionMap.put("resetRecognizerAR", new ARManager.FREResetFunction(manager));
        functionMap.put("toggleRecognizerAR", new ARManager.FREToggleRecognizerFunction(manager));
        functionMap.put("changeCameraAR", new ARManager.FREChangeCameraFunction(manager));
        functionMap.put("unprojectAR", new ARManager.FREUnprojectFunction(manager));

        functionMap.put("addTargetAR", new ARManager.FREAddTargetFunction(manager));
        functionMap.put("removeTargetAR", new ARManager.FRERemoveTargetFunction(manager));

        functionMap.put("startAppearanceAR", new ARManager.FREAppearanceTargetFunction(manager));

        functionMap.put("captureRequestAR", new ARManager.FRECaptureImageRequestFunction(manager));
        functionMap.put("getCaptureAR", new ARManager.FREGetCaptureImageFunction(manager));
        functionMap.put("saveAR", new ARManager.FRESaveCapturedStillImageFunction(manager));
        functionMap.put("openPermissionAR", new ARManager.FREPermissionOpenFunction(manager));
        functionMap.put("exit", new ARManager.FREExitFunction(manager));

        functionMap.put("getCameraPermissionStatusAR", new ARManager.FRECameraPermissionStatusFunction(manager));
        functionMap.put("getCameraRollPermissionStatusAR", new ARManager.FRECameraRollPermissionStatusFunction(manager));
        functionMap.put("getRecordAudioPermissionStatusAR", new ARManager.FRERecordAudioPermissionStatusFunction(manager));
        functionMap.put("requestPermissionAR", new ARManager.FRERequestPermissionARFunction(manager));

        functionMap.put("isSupportedScreenRecord", new ARManager.FRESupportedScreenRecordFunction(manager));
        functionMap.put("setupScreenRecord", new ARManager.FRESetupScreenRecordFunction(manager));
        functionMap.put("startScreenRecord", new ARManager.FREStartScreenRecordFunction(manager));
        functionMap.put("stopScreenRecord", new ARManager.FREStopScreenRecordFunction(manager));
        functionMap.put("shareScreenRecord", new ARManager.FREShareScreenRecordFunction(manager));

        return functionMap;
    }
}
