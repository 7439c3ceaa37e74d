/*
 * Single-method callback that receives the outcome of a face capture.
 */
package fc;

import oc.FaceCaptureResult;

public interface FaceCaptureCallback {
    void onResult(FaceCaptureResult result);
}
