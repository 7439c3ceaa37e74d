/*
 * Callback that receives a processed frame's faces or its error.
 */
package fc;

import pc.ProcessingResult;

public interface ProcessingCallback {
    void onResult(ProcessingResult result);
}
