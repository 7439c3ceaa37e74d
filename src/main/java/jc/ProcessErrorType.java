/*
 * The failure kind FaceProcessor uses for frame processing.
 */
package jc;

public enum ProcessErrorType {
    PROCESSING_FAILED
}
