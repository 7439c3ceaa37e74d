/*
 * Pairs a service decision with whether it ends the capture, and turns its status into the string
 * ids shown to the user.
 */
package ec;

import cc.Strings;

import jc.LivenessState;

import oc.LivenessResult;

/** The service's decision on an attempt. A final one ends the capture; another may be retried. */
public class DetectionResultEvent {
    private final LivenessResult result;
    private final boolean isFinal;

    DetectionResultEvent(LivenessResult result, boolean isFinal) {
        this.result = result;
        this.isFinal = isFinal;
    }

    public LivenessResult getResult() {
        return result;
    }

    public boolean isFinal() {
        return isFinal;
    }

    /** String ids of the title and message that tell the user the outcome. */
    public int[] getResultCodes() {
        // Only PASSED gives the single done id; every other status, including a failed call that
        // set no status, gives the failed title and message.
        return result.getStatus() == LivenessState.PASSED ? new int[]{Strings.doneMessage}
                : new int[]{Strings.failedTitle, Strings.failedMessage};
    }
}
