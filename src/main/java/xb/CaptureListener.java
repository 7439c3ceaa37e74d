/*
 * CameraFragment reaches its activity only through this interface. open() reports
 * onCameraPermissionResult, setDetecting reports onDetectingChanged, and each frame that arrives
 * while detecting goes to onFrame.
 */
package xb;

/** The capture screen as the camera fragment sees it. */
public interface CaptureListener {
    /** One NV21 preview frame, while the camera is detecting. */
    void onFrame(byte[] data);

    /** Once the camera is open: whether the camera may be used. */
    void onCameraPermissionResult(boolean granted);

    /** The camera started or stopped delivering frames. */
    void onDetectingChanged(boolean detecting);

    boolean isProcessing();
}
