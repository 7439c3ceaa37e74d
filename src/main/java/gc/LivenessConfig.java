/*
 * Liveness capture options: video recording and its file name, the steps, a retry limit, whether
 * location is needed and a view class. They are made through a builder that fills a single
 * instance.
 */
package gc;

import jc.LivenessStep;

import lc.LivenessView;

public class LivenessConfig extends CaptureConfig {
    boolean recordVideo;
    /**
     * Starts as an empty array rather than null, so getSteps returns null only after setSteps was
     * given null.
     */
    LivenessStep[] steps = new LivenessStep[0];
    int retryLimit;
    String videoName;
    boolean locationRequired;
    Class<? extends LivenessView> viewClass;

    public boolean isRecordVideo() {
        return recordVideo;
    }

    public LivenessStep[] getSteps() {
        return steps;
    }

    /** Zero or less means unlimited retries. */
    public int getRetryLimit() {
        return retryLimit;
    }

    public String getVideoName() {
        return videoName;
    }

    public boolean isLocationRequired() {
        return locationRequired;
    }

    public Class<? extends LivenessView> getViewClass() {
        return viewClass;
    }

    public static class Builder {
        /**
         * build returns this same instance, so setter calls made after build change configs
         * already handed out.
         */
        private final LivenessConfig config = new LivenessConfig();

        public Builder setRecordVideo(boolean recordVideo) {
            config.recordVideo = recordVideo;
            return this;
        }

        public Builder setSteps(LivenessStep... steps) {
            // Keeps the array it is given rather than a copy, so later changes to a caller's array
            // show up in the config.
            config.steps = steps;
            return this;
        }

        public Builder setRetryLimit(int retryLimit) {
            config.retryLimit = retryLimit;
            return this;
        }

        public Builder setVideoName(String videoName) {
            config.videoName = videoName;
            return this;
        }

        public Builder setLocationRequired(boolean required) {
            config.locationRequired = required;
            return this;
        }

        public Builder setViewClass(Class<? extends LivenessView> viewClass) {
            config.viewClass = viewClass;
            return this;
        }

        public LivenessConfig build() {
            return config;
        }
    }
}
