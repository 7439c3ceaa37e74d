/*
 * Runs a face-capture screen on top of a shared capture base class, hosting a liveness view
 * fragment and turning detector callbacks into one FaceCaptureResult handed to
 * notifyClientAndFinish. A successful detection stops the detector, decodes the Base64 image on a
 * one-off background thread, and posts the resulting live-mode FaceImage back through mainHandler.
 * Timeouts and detection errors finish with a TIMEOUT error. Back presses and close requests
 * finish with any camera error stored in pendingResult, or with CANCEL if none was stored.
 */
package com.ralnevio.facesdk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import cc.ViewIds;

import ec.DefaultLivenessView;
import ec.FaceDetector;

import gc.FaceCaptureConfig;

import ac.Logger;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jc.CameraErrorType;
import jc.FaceCaptureErrorType;
import jc.FaceCaptureMode;

import kc.FaceCaptureStatus;

import image.FaceImage;

import oc.FaceCaptureResult;

public final class FaceCaptureActivity extends BaseCaptureActivity<FaceCaptureConfig> {

    /**
     * Set only by showCameraError and read when the user leaves, so a camera failure is reported
     * in place of a plain cancel.
     */
    private  FaceCaptureResult pendingResult;

    public FaceCaptureActivity() {
    }

    private void decodeAndPost(final String base64) {
        // The flags must match the detector's encoding of the string, with no padding and no line
        // wrapping.
        final byte[] imageBytes = Base64.decode(base64, Base64.NO_PADDING | Base64.NO_WRAP);
        final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        final FaceImage faceImage = new FaceImage(FaceCaptureMode.LIVE, bitmap);

        // Decoding runs off the main thread, and only result delivery is handed back to the main
        // thread through mainHandler.
        mainHandler.post(() -> notifyFaceResult(faceImage));
    }

    private void notifyFaceResult(final FaceImage faceImage) {
        Logger.log("Notify client with face results");

        final FaceCaptureResult result = new
                FaceCaptureResult.FaceCaptureResultBuilder().setFaceImage(faceImage).build();
        notifyClientAndFinish(result);
    }

    private void finishWithPendingResult() {
        if (pendingResult != null) {
            notifyClientAndFinish(pendingResult);
        } else {
            notifyClientAndFinish(
                    new FaceCaptureResult.FaceCaptureResultBuilder()
                            .setError(new FaceCaptureStatus(FaceCaptureErrorType.CANCEL)).build());
        }
    }

    @Override
    public void onTimeout() {
        notifyClientAndFinish(
                new FaceCaptureResult.FaceCaptureResultBuilder()
                        .setError(new FaceCaptureStatus(FaceCaptureErrorType.TIMEOUT))
                        .build());
    }

    @Override
    public void onFaceDetectionCompleted(final String base64, final byte[] frame, final String format) {
        super.onFaceDetectionCompleted(base64, frame, format);
        ((FaceDetector) faceDetector).stop();

        // Decode the image on a background thread
        ExecutorService decoder = Executors.newSingleThreadExecutor();
        // A new single-thread executor is created for each detection. Calling shutdown right after
        // lets the queued decode finish and the thread then exit.
        decoder.execute(() -> decodeAndPost(base64));
        decoder.shutdown();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishWithPendingResult();
    }

    @Override
    protected void onCreate(final @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // Liveness recording defaults to true when the extra is absent. With no intent, the
        // inherited value stays.
        if (intent != null)
            recordLiveness = intent.getBooleanExtra("DoRecordLiveness", true);

        final DefaultLivenessView livenessFragment = new DefaultLivenessView();
        getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, livenessFragment)
                .commit();
    }

    @Override
    protected void showCameraError(final CameraErrorType cameraErrorType) {
        super.showCameraError(cameraErrorType);

        // Any camera error other than CAMERA_NOT_AVAILABLE is reported as missing permission.
        FaceCaptureErrorType errorType = FaceCaptureErrorType.CAMERA_NO_PERMISSION;
        if (cameraErrorType == CameraErrorType.CAMERA_NOT_AVAILABLE)
            errorType = FaceCaptureErrorType.CAMERA_NOT_AVAILABLE;

        pendingResult = new FaceCaptureResult.FaceCaptureResultBuilder()
                .setError(new FaceCaptureStatus(errorType)).build();
    }

    @Override
    protected String getDeviceState() {
        return null;
    }

    @Override
    public void onFaceDetectionError(final byte[] frame, final String format) {
        // A detection error is reported the same way as a timeout, and frame and format are
        // ignored.
        notifyClientAndFinish(
                new FaceCaptureResult.FaceCaptureResultBuilder()
                        .setError(new FaceCaptureStatus(FaceCaptureErrorType.TIMEOUT))
                        .build());
    }

    @Override
    public void onPhotoReceived(final byte[] frame, final String format) {
    }

    @Override
    public void onCameraPermissionResult(final boolean granted) {
        super.onCameraPermissionResult(granted);
        // A new session starts after every permission answer, whether granted or not, and
        // completed is cleared afterwards.
        startNewSession();
        completed = false;
        // When config turns the controls off, they are hidden with INVISIBLE, so they still keep
        // their layout space.
        uiFragment.setControlsVisibility(!config.isControlsVisible() ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onCloseRequested() {
        super.onCloseRequested();
        finishWithPendingResult();
    }

    @Override
    protected boolean isVideoQueueEnabled() {
        return true;
    }

    @Override
    protected String getVideoFileName() {
        // Each call yields a new random UUID, so every recording gets a distinct file name.
        return UUID.randomUUID().toString();
    }
}
