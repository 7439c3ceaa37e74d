/*
 * Holds a detection result. The builder fills one instance, and build() returns it without
 * copying.
 */
package pc;

import android.graphics.Rect;

import java.util.Collections;
import java.util.List;

import kc.ProcessError;

/**
 * The faces found, largest first, in the input's pixel coordinates; or the error.
 */
public class ProcessingResult {
    /**
     * Starts as an immutable empty list, so a result that carries only an error still gives a
     * non-null list. setFaces(null) would replace it with null.
     */
    private List<Rect> faces = Collections.emptyList();
    private ProcessError error;

    public List<Rect> getFaces() {
        return faces;
    }

    public ProcessError getError() {
        return error;
    }

    public static class Builder {
        private final ProcessingResult result = new ProcessingResult();

        public Builder setFaces(List<Rect> faces) {
            result.faces = faces;
            return this;
        }

        public Builder setError(ProcessError error) {
            result.error = error;
            return this;
        }

        public ProcessingResult build() {
            return result;
        }
    }
}
