/*
 * The failure kind FaceProcessor uses for image processing.
 */
package jc;

public enum RequestErrorType {
    REQUEST_FAILED
}
