/* Stand-in for the SmartAR SDK's core library (libsmartar), an AR engine with camera and renderer
 * that is not served: its core creation and camera settings, no more. */
#include <stdlib.h>

#include "smartar.h"

static const int32_t default_setup[SMART_SETUP_LENGTH] = {640, 480, 30, 15, 30};

/* The engine runs only under a licence that is in force. This stand-in holds none, so every
 * core it creates reports the licence as expired and stays unusable. */
static int32_t check_licence(void)
{
    return SMART_ERROR_EXPIRED_LICENSE;
}

smart_core *smart_core_create(void)
{
    smart_core *core = calloc(1, sizeof(smart_core));
    if (core != NULL) {
        core->init_result = check_licence();
    }
    return core;
}

void smart_core_camera_settings(smart_core *core, int32_t width, int32_t height, int32_t target_fps,
                                int32_t min_fps, int32_t max_fps, int32_t setup[SMART_SETUP_LENGTH])
{
    const int32_t asked[SMART_SETUP_LENGTH] = {width, height, target_fps, min_fps, max_fps};
    for (int i = 0; i < SMART_SETUP_LENGTH; i++) {
        setup[i] = asked[i] > 0 ? asked[i] : default_setup[i];
        if (core != NULL) {
            core->setup[i] = setup[i];
        }
    }
}
