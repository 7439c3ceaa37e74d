/*
 * Outcome of FaceProcessor.process: a face list or a request error, made through a builder.
 */
package ic;

import android.graphics.Rect;

import java.util.Collections;
import java.util.List;

import kc.RequestError;

/**
 * The faces found, largest first, in the input's pixel coordinates; or the error.
 */
public class ProcessResult {
    /**
     * Starts as the shared, unmodifiable empty list, so a result holding only an error still
     * returns an empty list.
     */
    private List<Rect> faces = Collections.emptyList();
    /**
     * Null on success.
     */
    private RequestError error;

    public List<Rect> getFaces() {
        return faces;
    }

    public RequestError getError() {
        return error;
    }

    public static class Builder {
        /**
         * build returns the one instance this builder fills.
         */
        private final ProcessResult result = new ProcessResult();

        public Builder setFaces(List<Rect> faces) {
            result.faces = faces;
            return this;
        }

        public Builder setError(RequestError error) {
            result.error = error;
            return this;
        }

        public ProcessResult build() {
            return result;
        }
    }
}
