/*
 * Immutable carrier of the error type that ended a face capture.
 */
package kc;

import jc.FaceCaptureErrorType;

public class FaceCaptureStatus {
    private final FaceCaptureErrorType errorType;

    public FaceCaptureStatus(FaceCaptureErrorType errorType) {
        this.errorType = errorType;
    }

    public FaceCaptureErrorType getErrorType() {
        return errorType;
    }
}
