/*
 * Turns a bitmap or a raw frame into face rectangles with FaceCore and hands them, or an error, to
 * a callback. Both entry points share findFaces, which caps the list at the configured maximum.
 * findFaces also reports the list as a "process" event to the event listener while that listener
 * is still reachable. Callbacks run on the caller's thread before the method returns.
 */
package ec;

import android.graphics.Bitmap;
import android.graphics.Rect;

import ac.ImageUtils;

import facecore.FaceCore;

import fc.ImageCallback;
import fc.ProcessingCallback;

import gc.ProcessConfig;

import hc.ImageRequest;

import ic.ProcessResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jc.ProcessErrorType;
import jc.RequestErrorType;

import kc.ProcessError;
import kc.RequestError;

import mc.EventListener;

import pc.ProcessingResult;

import qc.ProcessInput;

/**
 * Finds the faces in an image or a frame with the face-analysis core.
 */
public class FaceProcessor implements ProcessorFactory.Processor {
    private final WeakReference<EventListener> eventListener;

    FaceProcessor(WeakReference<EventListener> eventListener) {
        this.eventListener = eventListener;
    }

    /** Uses the request's configuration, or the defaults when it only names a scenario. */
    public void process(ImageRequest request, ImageCallback completion) {
        // A null configuration falls back to the builder's defaults, which allow up to 10 faces.
        ProcessConfig config = request.getConfiguration() != null ? request.getConfiguration() : new ProcessConfig.Builder().build();
        Bitmap image = request.getImage();
        try {
            // The bitmap is reduced to its luma plane first and sized by the bitmap's own width
            // and height.
            List<Rect> faces = findFaces(ImageUtils.toLuma(image), image.getWidth(), image.getHeight(), config);
            completion.onResult(new ProcessResult.Builder().setFaces(faces).build());
        } catch (IllegalStateException e) {
            completion.onResult(new ProcessResult.Builder().setError(new RequestError(RequestErrorType.REQUEST_FAILED, e.getMessage())).build());
        }
    }

    public void processInput(ProcessInput input, ProcessConfig config, ProcessingCallback completion) {
        try {
            List<Rect> faces = findFaces(input.getFrame(), input.getWidth(), input.getHeight(), config);
            completion.onResult(new ProcessingResult.Builder().setFaces(faces).build());
        } catch (IllegalStateException | IndexOutOfBoundsException e) {
            completion.onResult(new ProcessingResult.Builder().setError(new ProcessError(ProcessErrorType.PROCESSING_FAILED, e.getMessage())).build());
        }
    }

    private List<Rect> findFaces(byte[] luma, int width, int height, ProcessConfig config) {
        List<Rect> faces = new ArrayList<>();
        for (int[] box : FaceCore.findFaces(luma, width, height)) {
            // Keeps the first maxFaces boxes in FaceCore's order and drops the rest; a limit of 0
            // or less yields an empty list.
            if (faces.size() < config.getMaxFaces()) faces.add(new Rect(box[0], box[1], box[2], box[3]));
        }
        // The weak reference may be null or already cleared, and the event is then skipped.
        EventListener listener = eventListener == null ? null : eventListener.get();
        if (listener != null) listener.onEvent("process", faces.toString());
        return faces;
    }
}
