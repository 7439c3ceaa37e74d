/*
 * Carries the outcome of a face capture, either the face image or a FaceCaptureStatus error,
 * filled in through the nested builder. The builder writes into one instance and build() hands
 * that instance out as it is. A setter called after build() therefore still changes the result
 * already returned.
 */
package oc;

import image.FaceImage;

import kc.FaceCaptureStatus;

public class FaceCaptureResult {
    private FaceImage faceImage;
    private FaceCaptureStatus error;

    public FaceImage getFaceImage() {
        return faceImage;
    }

    public FaceCaptureStatus getError() {
        return error;
    }

    public static class FaceCaptureResultBuilder {
        private final FaceCaptureResult result = new FaceCaptureResult();

        public FaceCaptureResultBuilder setFaceImage(FaceImage faceImage) {
            result.faceImage = faceImage;
            return this;
        }

        public FaceCaptureResultBuilder setError(FaceCaptureStatus error) {
            result.error = error;
            return this;
        }

        public FaceCaptureResult build() {
            return result;
        }
    }
}
