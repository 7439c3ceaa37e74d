/*
 * Immutable carrier of one kind of initialisation failure.
 */
package kc;

import jc.InitErrorType;

public class InitError {
    private final InitErrorType errorType;

    public InitError(InitErrorType errorType) {
        this.errorType = errorType;
    }

    public InitErrorType getErrorType() {
        return errorType;
    }
}
