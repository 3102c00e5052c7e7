/* Stand-in for the SmartAR SDK's Java binding (libsar_api), which is not served: the native
 * methods of ARManager that runs reach, on the core in libsmartar. */
#include <jni.h>
#include <stdint.h>

#include "smartar.h"

#define CORE(address) ((smart_core *) (intptr_t) (address))

JNIEXPORT jlong JNICALL
Java_com_solnovik_SmartARNativeExtension_ARManager_nativeCreate(JNIEnv *env, jobject self, jobject context)
{
    return (jlong) (intptr_t) smart_core_create();
}

JNIEXPORT jboolean JNICALL
Java_com_solnovik_SmartARNativeExtension_ARManager_nativeCreateFailed(JNIEnv *env, jobject self, jlong address)
{
    return CORE(address) == NULL || CORE(address)->init_result != SMART_OK;
}

JNIEXPORT jint JNICALL
Java_com_solnovik_SmartARNativeExtension_ARManager_nativeSmartInitResultCode(JNIEnv *env, jobject self, jlong address)
{
    return CORE(address) == NULL ? SMART_ERROR_UNINITIALIZED : CORE(address)->init_result;
}

/* Writes the setup ints into the IntBuffer through its put(int, int), so any buffer will do. */
JNIEXPORT void JNICALL
Java_com_solnovik_SmartARNativeExtension_ARManager_nativeInitializeCameraSettings(
        JNIEnv *env, jobject self, jlong address, jobject context, jobject surface, jint cameraApi,
        jint width, jint height, jint targetFps, jint minFps, jint maxFps, jint parameterLength, jobject buffer)
{
    int32_t setup[SMART_SETUP_LENGTH];
    smart_core_camera_settings(CORE(address), width, height, targetFps, minFps, maxFps, setup);

    jmethodID put = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, buffer), "put", "(II)Ljava/nio/IntBuffer;");
    for (jint i = 0; i < SMART_SETUP_LENGTH && put != NULL; i++) {
        (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, buffer, put, i, setup[i]));
        if ((*env)->ExceptionCheck(env)) {
            return;
        }
    }
}
