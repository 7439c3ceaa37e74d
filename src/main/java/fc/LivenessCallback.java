/*
 * Callback that receives the outcome of a liveness check.
 */
package fc;

import oc.LivenessResult;

public interface LivenessCallback {
    void onResult(LivenessResult result);
}
