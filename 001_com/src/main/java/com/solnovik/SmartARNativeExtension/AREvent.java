/*
 * Defines the type codes that the extension's Java side sends to AIR as status events through
 * SmartARNativeExtension.dispatchStatusEventAsync. The string values, not the constant names, are
 * what the AIR side receives, so renaming a constant changes nothing but editing a string changes
 * the event code.
 */
package com.solnovik.SmartARNativeExtension;

/**
 * AR Event Definition
 */
public final class AREvent {
    //Common
    public static final String START_AR_EVENT = "start_ar_event";
    public static final String FINISHED_AR_EVENT = "finished_ar_event";
    public static final String FINISHED_COMPLETE_AR_EVENT = "finished_complete_ar_event";
    public static final String LOG_EVENT = "log_event";

    public static final String READY_AR_EVENT = "ready_ar_event";
    public static final String UPDATE_AR_EVENT = "update_ar_event";
    public static final String RENDERING_AR_EVENT = "rendering_ar_event";
    public static final String PAUSE_AR_EVENT = "pause_ar_event";
    public static final String PAUSE_COMPLETE_AR_EVENT = "pause_complete_ar_event";
    public static final String RESUME_AR_EVENT = "resume_ar_event";
    public static final String RESUME_COMPLETE_AR_EVENT = "resume_complete_ar_event";
    public static final String CAPTURE_COMPLETE_AR_EVENT = "capture_complete_ar_event";
    public static final String SAVE_COMPLETE_AR_EVENT = "save_complete_ar_event";

    //Permission Event
    public static final String PERMISSION_CAMERA_ACCEPT_EVENT = "permission_camera_accept_event";
    /**
     * The permission-result events below are sent by PermissionActivity; the plain result carries
     * "true" or "false" as its message.
     */
    public static final String PERMISSION_CAMERA_REJECT_EVENT = "permission_camera_reject_event";

    //Android Permission Event
    public static final String RESULT_REQUESTED_PERMISSIONS_EVENT = "result_requested_permissions_event";
    /**
     * Sent in place of RESULT_REQUESTED_PERMISSIONS_EVENT when PermissionActivity raised its
     * induction flag; it carries an empty message, so no grant result travels with it.
     */
    public static final String RESULT_REQUESTED_PERMISSIONS_INDUCTION_PERMISSION_EVENT = "result_requested_permissions_induction_permission_event";

    //ScreenRecording
    public static final String SETTUPED_SCREEN_RECORDING_EVENT = "setuped_screen_recording_event";
    /**
     * Dispatched by CaptureActivity when the user declines or dismisses the screen-capture consent
     * prompt.
     */
    public static final String CANCELED_SCREEN_RECORDING_EVENT = "canceled_screen_recording_event";
    public static final String STOPED_SCREEN_RECORDING_EVENT = "stoped_screen_recording_event";
}
