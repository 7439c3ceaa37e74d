/*
 * Final verdict of a liveness check, passed or not passed.
 */
package jc;

public enum LivenessState {
    PASSED, NOT_PASSED
}
