/*
 * How a face image was captured; live capture is the only mode.
 */
package jc;

public enum FaceCaptureMode {
    LIVE
}
