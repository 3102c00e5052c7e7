/* Stand-in for the SmartAR SDK's core library (libsmartar), an AR engine with camera and renderer
 * that is not served: its core creation and camera settings, no more. */
#ifndef SMARTAR_H
#define SMARTAR_H

#include <stdint.h>

#define SMART_OK 0
#define SMART_ERROR_UNINITIALIZED ((int32_t) 0x808C0000)
#define SMART_ERROR_EXPIRED_LICENSE ((int32_t) 0x808C0011)

/* The setup the camera settings report: width, height, target, minimum and maximum frame rate. */
#define SMART_SETUP_LENGTH 5

typedef struct smart_core {
    int32_t init_result;
    int32_t setup[SMART_SETUP_LENGTH];
} smart_core;

/* A new core; its init_result tells whether it may run. NULL only when memory runs out. */
smart_core *smart_core_create(void);

/* Chooses the camera settings (a value below 1 takes the default) and writes them to setup;
 * a core, where given, keeps them. */
void smart_core_camera_settings(smart_core *core, int32_t width, int32_t height, int32_t target_fps,
                                int32_t min_fps, int32_t max_fps, int32_t setup[SMART_SETUP_LENGTH]);

#endif
