/*
 * Immutable image-processing error: a kind, plus the caught exception's message, which may be
 * null.
 */
package kc;

import jc.RequestErrorType;

public class RequestError {
    private final RequestErrorType errorType;
    private final String message;

    public RequestError(RequestErrorType errorType, String message) {
        this.errorType = errorType;
        this.message = message;
    }

    public RequestErrorType getErrorType() {
        return errorType;
    }

    public String getMessage() {
        return message;
    }
}
