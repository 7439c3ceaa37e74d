/*
 * Steps that a liveness configuration may list.
 */
package jc;

public enum LivenessStep {
    START_STEP, DONE_STEP
}
