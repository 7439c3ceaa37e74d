/*
 * Reasons why a capture screen could not open the camera.
 */
package jc;

public enum CameraErrorType {
    CAMERA_NO_PERMISSION, CAMERA_NOT_AVAILABLE
}
