/*
 * Callback that receives a processed image's faces or its error.
 */
package fc;

import ic.ProcessResult;

public interface ImageCallback {
    void onResult(ProcessResult result);
}
