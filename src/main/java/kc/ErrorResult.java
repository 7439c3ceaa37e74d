/*
 * Wraps a liveness status as an error that can also be shown as text.
 */
package kc;

import jc.LivenessStatus;

/**
 * Error of a liveness capture: its code and a readable message.
 */
public class ErrorResult {
    private final LivenessStatus status;

    public ErrorResult(LivenessStatus status) {
        this.status = status;
    }

    public LivenessStatus getStatus() {
        return status;
    }

    public String getMessage() {
        // The text is a fixed prefix followed by the status's string form.
        return "Liveness error: " + status;
    }
}
