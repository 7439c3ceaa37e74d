/*
 * Immutable frame-processing error. FaceProcessor takes its message from the caught exception, and
 * that message may be null.
 */
package kc;

import jc.ProcessErrorType;

public class ProcessError {
    private final ProcessErrorType errorType;
    private final String message;

    public ProcessError(ProcessErrorType errorType, String message) {
        this.errorType = errorType;
        this.message = message;
    }

    public ProcessErrorType getErrorType() {
        return errorType;
    }

    public String getMessage() {
        return message;
    }
}
