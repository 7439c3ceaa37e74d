/*
 * Face capture options plus whether the screen's controls are shown, made through a builder.
 */
package gc;

import lc.CaptureUi;

public class FaceCaptureConfig extends CaptureConfig {
    boolean controlsVisible = true;

    public boolean isControlsVisible() {
        return controlsVisible;
    }

    public static class Builder {
        /**
         * The builder fills one instance and build returns that same instance, so setters called
         * after build still change the built config.
         */
        private final FaceCaptureConfig config = new FaceCaptureConfig();

        public Builder setHelpEnabled(boolean enabled) {
            config.helpEnabled = enabled;
            return this;
        }

        public Builder setCameraId(int cameraId) {
            config.cameraId = cameraId;
            return this;
        }

        public Builder setControlsVisible(boolean visible) {
            config.controlsVisible = visible;
            return this;
        }

        public Builder setUiFragmentClass(Class<? extends CaptureUi> uiClass) {
            config.uiFragmentClass = uiClass;
            return this;
        }

        public FaceCaptureConfig build() {
            return config;
        }
    }
}
