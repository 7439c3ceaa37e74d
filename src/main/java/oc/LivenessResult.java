/*
 * Carries the outcome of a liveness capture: its state, error, session id, video name and frames.
 * The nested builder fills one instance, and build() returns that same object. Reusing a builder
 * therefore changes results already handed out.
 */
package oc;

import android.graphics.Bitmap;

import jc.LivenessState;

import kc.ErrorResult;

public class LivenessResult {
    private LivenessState status;
    private ErrorResult error;
    private String sessionId;
    private String videoName;
    private Bitmap[] images;

    public LivenessState getStatus() {
        return status;
    }

    public ErrorResult getError() {
        return error;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getVideoName() {
        return videoName;
    }

    /** The frame of the last finished stage, upright; null when no stage finished. */
    public Bitmap[] getImages() {
        return images;
    }

    public static class LivenessResultBuilder {
        private final LivenessResult result = new LivenessResult();

        public LivenessResultBuilder setStatus(LivenessState status) {
            result.status = status;
            return this;
        }

        public LivenessResultBuilder setError(ErrorResult error) {
            result.error = error;
            return this;
        }

        /**
         * This also sets error, so it replaces anything setError stored earlier. Call setError
         * after setData to keep a separate error.
         */
        public LivenessResultBuilder setData(String videoName, String sessionId, ErrorResult error, Bitmap[] images) {
            result.videoName = videoName;
            result.sessionId = sessionId;
            result.error = error;
            result.images = images;
            return this;
        }

        public LivenessResult build() {
            return result;
        }
    }
}
