/*
 * Processing limits, made through a builder that returns its single instance.
 */
package gc;

/**
 * How an image or frame is processed: at most maxFaces faces are reported, largest first.
 */
public class ProcessConfig {
    /**
     * Caps the list FaceProcessor returns; 0 or less yields no faces.
     */
    int maxFaces = 10;

    public int getMaxFaces() {
        return maxFaces;
    }

    public static class Builder {
        private final ProcessConfig config = new ProcessConfig();

        public Builder setMaxFaces(int maxFaces) {
            config.maxFaces = maxFaces;
            return this;
        }

        public ProcessConfig build() {
            return config;
        }
    }
}
