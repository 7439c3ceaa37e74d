/*
 * Kinds of initialisation failure, including a second call while one runs.
 */
package jc;

public enum InitErrorType {
    CONTEXT_IS_NULL, IN_PROGRESS_ALREADY
}
