/*
 * Immutable bundle of the bitmap to analyse, an optional configuration and a scenario name.
 */
package hc;

import android.graphics.Bitmap;

import gc.ProcessConfig;

/**
 * An image to process, with its configuration or the name of a scenario.
 */
public class ImageRequest {
    private final Bitmap image;
    private final ProcessConfig configuration;
    private final String scenario;

    public ImageRequest(Bitmap image, ProcessConfig configuration, String scenario) {
        this.image = image;
        // May be null; FaceProcessor.process then uses a default ProcessConfig.
        this.configuration = configuration;
        this.scenario = scenario;
    }

    public Bitmap getImage() {
        return image;
    }

    public ProcessConfig getConfiguration() {
        return configuration;
    }

    public String getScenario() {
        return scenario;
    }
}
