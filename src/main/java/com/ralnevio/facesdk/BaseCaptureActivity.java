/*
 * Runs a face capture camera screen. onCreate reads the capture configuration from the launching
 * intent, picks a camera (the first front-facing one by default), attaches the camera and UI
 * fragments, and builds the face detector and the API client. Camera frames reach onFrame and go
 * to the detector only while completed is false and the detector is not busy. The detector answers
 * through the feedback, sector, completion and error callbacks, which share targetSector,
 * animationRunning and completed. startNewSession lays out the face area and sector animation from
 * the detector's face rectangles, and can start video encoding whose output is uploaded or queued
 * per session id.
 */
package com.ralnevio.facesdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import ac.Logger;

import bc.VideoEncoder;

import cc.ViewIds;
import cc.Layouts;
import cc.Strings;
import cc.Dimens;

import com.ralnevio.facesdk.animation.AnimationSurfaceView;
import com.ralnevio.facesdk.view.FaceAreaView;

import ec.ApiClient;
import ec.DetectorBase;
import ec.FaceDetector;
import ec.FaceRect;
import ec.FeedbackModel;
import ec.FeedbackMessage;
import ec.ProcessingStatus;
import ec.ProcessingStage;
import ec.SessionData;
import ec.SessionResult;
import ec.DeviceUtils;

import fc.FaceCaptureCallback;

import gc.CaptureConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import jc.CameraErrorType;
import jc.FaceCaptureErrorType;

import kc.FaceCaptureStatus;

import lc.CaptureUi;
import lc.DefaultCaptureUi;

import mc.EventListener;
import mc.SecondaryListener;

import oc.FaceCaptureResult;

import xb.CameraBaseActivity;
import xb.CameraFragment;
import xb.CaptureListener;

/**
 * T is the configuration type taken from the intent's configuration extra in onCreate, where an
 * unchecked cast assumes the launcher supplied a T.
 */
public abstract class BaseCaptureActivity<T extends CaptureConfig> extends CameraBaseActivity implements CaptureListener, CaptureUi.Listener, FaceDetector.Listener {

    CaptureUi uiFragment;
    protected FaceAreaView faceAreaView;
    protected DetectorBase faceDetector;
    protected SessionData sessionData;

    /**
     * Written only by applyDetectingState when the camera fragment is not ready, and read by
     * isProcessing.
     */
    protected boolean faceDetecting;

    protected T config;
    /**
     * Saved from the window attributes in onResume and written back in onPause, so brightness
     * changes made during capture are undone when the screen pauses.
     */
    protected float screenBrightness;
    private ApiClient apiClient;
    /**
     * Set after finish so that a later onResume finishes again instead of resuming capture.
     */
    protected boolean finishRequested;

    protected View frameView;
    protected View backgroundView;
    private AnimationSurfaceView animationView;

    protected Handler mainHandler;
    /**
     * Maps a session id to the path of an encoded video waiting for upload; onVideoEncoded also
     * treats an entry whose value equals its own key as a cue to upload at once.
     */
    protected HashMap<String, String> pendingVideos;
    private View helpView;

    /**
     * A value of -1 means no camera was chosen, and onCreate then searches for a front-facing
     * camera.
     */
    protected int cameraId;

    protected int cameraCount;
    protected int sectorStartIndex = 0;
    /**
     * Copied by startVideoEncoding and sent as the sector argument of the upload.
     */
    protected int sectorStep = 1;
    /**
     * Starts true, so onFrame drops frames. Within this class it is only ever set to true, by
     * onSwapClicked and stopDetection.
     */
    protected boolean completed = true;
    /**
     * Counts consecutive dropped frames so that only the first five in a run are logged; it is
     * reset when a frame gets through.
     */
    protected int skippedFrameCount = 0;
    /**
     * The sector the user should face. It is the animation target for the return-to-sector hint.
     */
    private int targetSector;
    /**
     * Package-private so that AnimationEndListener can clear it. While it is true,
     * onFeedbackChanged leaves the hint text and animations alone.
     */
    boolean animationRunning;

    public BaseCaptureActivity() {
        cameraId = -1;
        // Bound to the main looper; onDestroy removes all of its pending callbacks and messages.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private void onCloseButtonClicked(View view) {
        onCloseRequested();
    }

    /**
     * Uploads at once when queueing is enabled or when pendingVideos maps sessionId to itself.
     * Otherwise it stores the path under the session id. Example: with {"s1" -> "s1"}, a video for
     * s1 is sent; with an empty map, its path is stored.
     */
    private void onVideoEncoded(String sessionId, int step, int type, String path) {
        Logger.log("Encoding finished, output file: " + path);
        String sent = pendingVideos.get(sessionId);
        if (isVideoQueueEnabled() || (sent != null && sent.equals(sessionId))) {
            sendLivenessVideo(path, step);
        }else {
            Logger.log("Put video to queue");
            pendingVideos.put(sessionId, path);
        }
    }

    /**
     * A ready camera fragment handles detecting itself. Otherwise the activity sets its flag,
     * brightness and light overlay, and gives the background the overlay's color so both match.
     */
    private void applyDetectingState(boolean detecting) {
        if (cameraFragment.isReady()) {
            cameraFragment.setDetecting(detecting);
        } else {
            faceDetecting = detecting;
            uiFragment.setBrightness(screenBrightness);
            faceAreaView.setLightState(detecting);
            backgroundView.setBackgroundColor(faceAreaView.getOverlayColor());
        }
    }

    private void startVideoEncoding() {
        Logger.log("Start encoding video");
        // The step and session id are captured now, so later changes to sectorStep or sessionData
        // do not alter what this encoder's callback uploads.
        int step = sectorStep;
        String faceSessionId = this.sessionData != null ? this.sessionData.sessionId : null;
        videoEncoder.setOnEncodedListener((type, path) -> onVideoEncoded(faceSessionId, step, type, path));
    }

    protected void startNewSession() {
        Logger.log("Called start new session");

        // The detector session gets preview size, orientation, whether the camera faces front,
        // display rotation, battery percentage, brightness and speed. Its face rectangles and
        // sector count drive the layout below.
        SessionResult session = ((FaceDetector) this.faceDetector).startSession(this.sessionData,
                this.cameraFragment.getPreviewWidth(),
                this.cameraFragment.getPreviewHeight(),
                this.cameraFragment.getOrientation(),
                this.cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT,
                DeviceUtils.getDisplayRotation(getApplicationContext()),
                ((BatteryManager) getApplicationContext().getSystemService(Context.BATTERY_SERVICE))
                        .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
                this.cameraFragment.getBrightness(),
                this.cameraFragment.getSpeed(), null);

        // Each frame axis is paired with the other preview axis, as for a preview turned against
        // the portrait screen. Example: preview 1280x720 and frame 1080x1920 give 1920/1280 = 1.5
        // and 1080/720 = 1.5.
        float aspectRatioHeight = (float) cameraFragment.getFrameHeight() / cameraFragment.getPreviewWidth();
        float aspectRatioWidth = (float) cameraFragment.getFrameWidth() / cameraFragment.getPreviewHeight();

        this.faceAreaView.setFaceRects(session.faceRects, aspectRatioWidth, aspectRatioHeight, cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight());
        this.faceAreaView.setStage(ProcessingStage.eFL_ProcessingStage_Normal);

        // faceRects needs at least two entries. The second one's point is taken as half the
        // animation view's size, so point (300, 400) gives a 600x800 view.
        FaceRect detectedFaceRect = session.faceRects.get(1);
        final int numOfSectors = session.numSectors;

        ViewGroup.LayoutParams params = animationView.getLayoutParams();

        params.height = detectedFaceRect.point.y * 2;
        params.width = detectedFaceRect.point.x * 2;
        animationView.setLayoutParams(params);
        animationView.setNumSectors(numOfSectors);

        RectF leftFaceRectF = FaceAreaView.toViewRect(faceAreaView, session.faceRects.get(0), aspectRatioWidth, aspectRatioHeight, cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight());
        RectF rightFaceRectF = FaceAreaView.toViewRect(faceAreaView, session.faceRects.get(1), aspectRatioWidth, aspectRatioHeight, cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight());

        float faceSize = Math.max(leftFaceRectF.height(), rightFaceRectF.height());
        float maxSize = faceAreaView.getHeight();

        // Centers the larger face rectangle in the face area, less the sector offset. Example:
        // height 1600, face 1000 and offset 50 give (600 / 2) - 50 = 250, and frameView moves to y
        // = -250.
        float offset = (maxSize - faceSize) / 2 - getResources().getDimension(Dimens.sectorOffset);
        frameView.setY(-(float) Math.floor(offset));
        faceAreaView.initSectors(session.numSectors, session.initialSector);
        faceAreaView.setNumSectors(session.numSectors);
        // Orientation in degrees becomes quarter turns, so 270 becomes 3.
        faceAreaView.setRotation(this.cameraFragment.getOrientation() / 90);

        // Without a ready encoder, the session runs with no video, and the views hidden by
        // hideCameraViews stay as they are.
        if (!videoEncoderReady) {
            Logger.log("Video encoder is not initialized");
            return;
        }

        // The encoder must exist before startVideoEncoding attaches its listener to it.
        videoEncoder = new VideoEncoder(this, isVideoQueueEnabled(), new File(getFilesDir(), "FaceVideo").getPath());
        initViews();
        startVideoEncoding();
    }

    /**
     * Shows the camera views again for the new session, undoing hideCameraViews.
     */
    private void initViews() {
        findViewById(ViewIds.uiContainer).setVisibility(View.VISIBLE);
        findViewById(ViewIds.cameraContainer).setVisibility(View.VISIBLE);
        findViewById(ViewIds.loadingContainer).setVisibility(View.GONE);
    }

    protected void stopAnimation() {
        animationView.stop();
    }

    @Override
    public void onProcessingStateChanged(byte[] frame, int sector) {
        Logger.log("Processing state changed");
        faceAreaView.setFaceHoldStill(false);
        this.targetSector = sector;
        faceAreaView.setTargetSector(sector);
    }

    @Override
    public void onSwapClicked() {
        Logger.log("Click on swap button in parent activity");
        uiFragment.setSwapEnabled(false);
        applyDetectingState(false);
        // Steps down through camera ids and wraps around: with two cameras, 0 becomes 1 and 1
        // becomes 0.
        if (--this.cameraId < 0) {
            this.cameraId = cameraCount - 1;
        }
        completed = true;
        cameraFragment.selectCamera(cameraId);
    }

    @Override
    public void finish() {
        super.finish();
        this.finishRequested = true;
    }

    @Override
    public void onDetectingChanged(boolean detecting) {
        applyDetectingState(detecting);
    }

    public void onTargetSectorChanged(int sector) {
        // Clears the old sector's hint and animation before the new target is shown.
        faceAreaView.resetSectorHint();
        animationView.reset();
        Logger.log("Target sectore changed from " + targetSector + " to " + sector);
        this.targetSector = sector;
        this.faceAreaView.setTargetSector(this.targetSector);
    }

    @Override
    public void onFaceDetectionCompleted(String sessionId, byte[] processingLog, String detectionToken) {
        Logger.log("Face detection completed");
        animationView.stop();
        faceAreaView.setFaceHoldStill(false);
        stopDetection();
        hideCameraViews();
        finishCapture();
    }

    /**
     * While a hint animation runs, the message and animations stay fixed, but status, progress and
     * the current sector still update on each call.
     */
    public void onFeedbackChanged(
            FeedbackMessage feedbackMessage,
            ProcessingStatus processingStatus,
            float progress,
            int sector,
            FeedbackModel.Result.Details.FeedbackInfo feedbackInfo,
            RectF faceRect,
            ProcessingStage processingStage
    ) {
        if (!animationRunning) {
            // Starts empty, so a null message or one with no matching case clears the shown text.
            String hintText = "";
            int animationTarget = 0;
            // true only for hold-still, telling animateSector that the face is already in the
            // sector.
            boolean targetFound = false;
            if (feedbackMessage != null) {
                // The message selects the hint text and the sector to animate
                switch (feedbackMessage) {
                    case eFL_Message_TurnHead:
                        hintText = getString(Strings.msgTurnHead);
                        break;
                    case eFL_Message_HoldStill:
                        hintText = getString(Strings.msgHoldStill);
                        animationTarget = sector;
                        targetFound = true;
                        break;
                    case eFL_Message_TooFar:
                        hintText = getString(Strings.msgTooFar);
                        break;
                    case eFL_Message_TooClose:
                        hintText = getString(Strings.msgTooClose);
                        break;
                    case eFL_Message_NoFace:
                        hintText = getString(Strings.msgNoFace);
                        break;
                    case eFL_Message_FaceNotDetected:
                        hintText = getString(Strings.msgFaceNotDetected);
                        break;
                    case eFL_Message_ReturnToSector:
                        hintText = getString(Strings.msgReturnToSector);
                        animationTarget = targetSector;
                        break;
                    default:
                        break;
                }
                // Second pass over the same message starts the matching animation.
                switch (feedbackMessage) {
                    case eFL_Message_TurnHead:
                        if (faceRect != null && processingStage == ProcessingStage.eFL_ProcessingStage_Normal) {
                            // Turn-head needs a face rectangle, while too-far and too-close pass
                            // faceRect even when it is null. animationRunning takes the returned
                            // value, so feedback keeps updating if no animation started.
                            this.animationRunning = faceAreaView.startHintAnimation(faceRect, feedbackMessage, new AnimationEndListener(this));
                        }
                        break;
                    case eFL_Message_TooFar:
                    case eFL_Message_TooClose:
                        if (processingStage == ProcessingStage.eFL_ProcessingStage_Normal) {
                            this.animationRunning = faceAreaView.startHintAnimation(faceRect, feedbackMessage, new AnimationEndListener(this));
                        }
                        break;
                    case eFL_Message_HoldStill:
                    case eFL_Message_ReturnToSector:
                        faceAreaView.showSectorHint();
                        // Hold-still animates the reported sector, and return-to-sector animates
                        // the stored targetSector.
                        animationView.animateSector(animationTarget, targetFound);
                        if (feedbackMessage == FeedbackMessage.eFL_Message_HoldStill) {
                            faceAreaView.showHoldStill();
                        } else {
                            faceAreaView.hideHoldStill();
                        }
                        break;
                    default:
                        // All other messages hide hold-still and clear the sector hint and
                        // animation.
                        if (feedbackMessage == FeedbackMessage.eFL_Message_HoldStill) {
                            faceAreaView.showHoldStill();
                        } else {
                            faceAreaView.hideHoldStill();
                        }
                        faceAreaView.resetSectorHint();
                        animationView.reset();
                        break;
                }
            }
            uiFragment.setMessage(hintText);
        }
        uiFragment.setProcessingStatus(processingStatus);
        faceAreaView.setProgress(progress);
        faceAreaView.setCurrSector(sector);
    }

    protected void sendLivenessVideo(String outFile, int sector) {
        Logger.log("Send liveness video");
        File videoFile = new File(outFile);
        // A missing file is skipped without error. The upload uses the current encoder's
        // dimensions, so videoEncoder must be set.
        if (!videoFile.exists()) return;
        String faceSessionId = sessionData != null ? sessionData.sessionId : null;
        String fileName = getVideoFileName();
        apiClient.uploadVideo(videoFile, videoEncoder.getWidth(), videoEncoder.getHeight(), faceSessionId, fileName, sector);
    }

    @Override
    public void onBackPressed() {
        FaceSdkManager.getInstance().clearContext(this);
        if (faceDetector != null) {
            faceDetector.release();
        }
        closeRequest = 1;
        finishCapture();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Logger.log("onCreate in parent activity");
        super.onCreate(savedInstanceState);
        pendingVideos = new HashMap<>();
        // On Android 10 and later, forced dark mode is turned off so the overlay colors display as
        // set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().getDecorView().getRootView().setForceDarkAllowed(false);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(Layouts.captureActivity);

        Intent intent = getIntent();

        if (intent != null) {
            // Read before the camera checks, so a screen that shows a camera error still has it.
            CaptureConfig intentConfig = intent.getParcelableExtra("configuration");
            config = (T) intentConfig;
            if (intentConfig != null) {
                cameraId = intentConfig.getCameraId();
            }

            // A missing extra counts as true, so only an explicit false shows an error.
            boolean isPermissionOk = intent.getBooleanExtra("PermissionGranted", true);
            boolean isAnyCameraAvailable = intent.getBooleanExtra("AnyCameraAvailable", true);

            // These returns happen before views, fragments, the detector and the API client are
            // set up, leaving just the error container on screen.
            if (!isPermissionOk) {
                showCameraError(CameraErrorType.CAMERA_NO_PERMISSION);
                return;
            }
            if (!isAnyCameraAvailable) {
                showCameraError(CameraErrorType.CAMERA_NOT_AVAILABLE);
                return;
            }
        }

        cameraCount = Camera.getNumberOfCameras();
        // When no front camera exists, cameraId stays -1.
        if (cameraId == -1) {
            for (int i = 0; i < cameraCount; i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }
        }

        faceAreaView = findViewById(ViewIds.faceArea);
        faceAreaView.setBackgroundOverlayTransparent(false);

        FragmentManager fm = getSupportFragmentManager();
        // Fragments are first looked up by tag, so a recreated activity reuses the existing ones
        // instead of adding duplicates.
        cameraFragment = (CameraFragment) fm.findFragmentByTag("cameraFragmentTag");
        uiFragment = (CaptureUi) fm.findFragmentByTag("uiTag");

        if (cameraFragment == null) {
            cameraFragment = new CameraFragment();
            DeviceUtils.selectedCameraId = cameraId;
            Bundle args = new Bundle();
            args.putInt("cameraID", cameraId);
            cameraFragment.setArguments(args);
            fm.beginTransaction().add(ViewIds.cameraContainer, cameraFragment, "cameraFragmentTag").commit();
        }
        if (uiFragment == null) {
            // A custom UI fragment needs a public no-argument constructor. If creating it fails,
            // the error is logged and the default UI is used.
            if (config.getUiFragmentClass() != null) {
                try {
                    uiFragment = config.getUiFragmentClass().getConstructor().newInstance();
                } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                    Logger.logError(e);
                }
            }
            if (uiFragment == null) uiFragment = new DefaultCaptureUi();


            Bundle args = new Bundle();
            args.putBoolean("showHelpTextAnimation", config.isHelpTextAnimationEnabled());

            uiFragment.setArguments(args);
            fm.beginTransaction().add(ViewIds.uiContainer, uiFragment, "uiTag").commit();
        }

        faceDetector = new FaceDetector(this.getApplicationContext(), this);
        captureMode = 0;

        cameraFragment.setAutoFocus(true);
        // Requests a 1280x720 preview at 3 frames per second.
        cameraFragment.setPreviewSize(1280, 720);
        cameraFragment.setFps(3);

        frameView = findViewById(ViewIds.frameContainer);
        backgroundView = findViewById(ViewIds.backgroundContainer);
        TextView helpTextView = findViewById(ViewIds.helpTextView);
        helpView = findViewById(ViewIds.helpContainer);
        if (!config.isHelpViewEnabled()) helpView.setVisibility(View.GONE);

        animationView = findViewById(ViewIds.animationContainer);
        animationView.setZOrderOnTop(true);
        // When an intent exists, its extra replaces the manager's URL even if the extra is absent.
        // A null result falls back to the built-in default.
        String serviceUrl = FaceSdkManager.getInstance().serviceUrl;
        if (intent != null)
            serviceUrl = intent.getStringExtra("serviceUrl");
        if (serviceUrl == null)
            serviceUrl = "https://api.service.example";

        ApiClient.Builder builder = new ApiClient.Builder(serviceUrl);
        WeakReference<EventListener> eventListener = FaceSdkManager.getInstance().eventListener;
        WeakReference<SecondaryListener> secondaryListener = FaceSdkManager.getInstance().secondaryListener;

        // The weak references can hold cleared referents, in which case the builder receives null.
        if (eventListener != null) {
            builder.setEventListener(eventListener.get());
        }

        if (secondaryListener != null) {
            builder.setSecondaryListener(secondaryListener.get());
        }

        apiClient = builder.build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mainHandler.removeCallbacksAndMessages(null);
        if (faceDetector != null) {
            faceDetector.release();
        }
    }

    @Override
    protected void onPause() {
        Logger.log("onPause in base activity");
        super.onPause();
        // Restores the brightness saved in onResume.
        if (animationView != null) animationView.stop();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = screenBrightness;
        getWindow().setAttributes(params);
    }

    @Override
    protected void onResume() {
        Logger.log("onResume in base activity");
        super.onResume();
        // A finish requested earlier wins: the activity finishes again and skips the rest.
        if (finishRequested) {
            finish();
            return;
        }
        Logger.log("screen brightness");
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // Saves the current brightness for onPause to restore.
        screenBrightness = attributes.screenBrightness;
    }

    @Override
    public boolean isProcessing() {
        // Reports busy while detecting locally or while the camera fragment is capturing.
        return faceDetecting || cameraFragment.isCapturing();
    }

    protected void showCameraError(CameraErrorType errorType) {
        View errorContainer = findViewById(ViewIds.errorContainer);
        errorContainer.setVisibility(View.VISIBLE);
        View errorButton = errorContainer.findViewById(ViewIds.errorButton);
        // The error button closes the screen through onCloseRequested.
        errorButton.setOnClickListener(this::onCloseButtonClicked);
    }

    protected void notifyClientAndFinish(FaceCaptureResult result) {
        Logger.log("Notify client and finish activity");
        SdkBase instance = FaceSdkManager.getInstance();

        // The callback runs at most once and is then cleared. The manager's faceDetecting flag is
        // reset so a new capture is no longer rejected as already in progress.
        FaceCaptureCallback callback = instance.faceCallback;
        if (callback != null) {
            callback.onResult(result);
        }

        instance.faceCallback = null;
        instance.faceDetecting = false;
        finish();
    }


    @Override
    public void onFrame(byte[] data) {
        // Every frame goes to onFrameReceived, even one dropped below.
        onFrameReceived(data);

        if (completed) {
            if (this.skippedFrameCount++ < 5)
                Logger.log("onFrame: Preview frame when completed already, ignoring");
            return;
        }
        this.skippedFrameCount = 0;

        // The detector gets its own copy of the frame, independent of later changes to data.
        if (!((FaceDetector) this.faceDetector).isBusy() && this.cameraFragment.toBuffer(data) != null) {
            Logger.log("onFrame: put frame to Face Detector Module");
            ByteBuffer buffer = cameraFragment.toBuffer(Arrays.copyOf(data, data.length));
            ((FaceDetector) this.faceDetector).detect(this.getApplicationContext(), buffer, getDeviceState());
        }
    }

    @Override
    public void onFaceDetectionError(byte[] processingLog, String detectionToken) {
        stopDetection();
        finishCapture();
    }

    protected abstract String getDeviceState();

    @Override
    public void onCameraPermissionResult(boolean granted) {
        // On denial the client is told and the detector is released, yet the visibility setup
        // below still runs.
        if (!granted) {
            notifyClientAndFinish(new FaceCaptureResult.FaceCaptureResultBuilder().setError(new FaceCaptureStatus(FaceCaptureErrorType.CAMERA_NO_PERMISSION)).build());
            faceDetector.release();
            uiFragment.setMessage(getString(Strings.msgPermissionDenied));
        }

        // A back camera that is not ready hides the UI. A front camera enables swap and makes the
        // UI invisible. Otherwise the camera-switch setting decides visibility.
        if (cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_BACK && !cameraFragment.isReady()) {
            uiFragment.setVisibility(View.GONE);
        } else if (cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            uiFragment.setSwapEnabled(true);
            uiFragment.setVisibility(View.INVISIBLE);
        } else {
            uiFragment.setVisibility(config.isCameraSwitchEnabled() ? View.VISIBLE : View.INVISIBLE);
        }

        uiFragment.setHelpVisibility(config.isHelpButtonEnabled() ? View.VISIBLE : View.INVISIBLE);
        uiFragment.setOvalRect(faceAreaView.getOvalRectF());
    }

    protected abstract String getVideoFileName();

    protected abstract boolean isVideoQueueEnabled();

    @Override
    public void onCloseRequested() {
        Logger.log("Called click on close button in parent activity");
        // Marks a close request and releases the detector before finishCapture.
        closeRequest = 1;
        if (faceDetector != null) {
            faceDetector.release();
        }
        finishCapture();
    }

    protected void stopDetection() {
        // Frames are dropped from now on. With the encoder flag cleared, the next startNewSession
        // skips video until the flag is set again.
        completed = true;
        ((FaceDetector) faceDetector).reset();
        videoEncoderReady = false;
    }

    protected void hideCameraViews() {
        // The reverse of initViews: camera and UI are hidden and the loading view is shown.
        findViewById(ViewIds.uiContainer).setVisibility(View.INVISIBLE);
        findViewById(ViewIds.cameraContainer).setVisibility(View.INVISIBLE);
        findViewById(ViewIds.loadingContainer).setVisibility(View.VISIBLE);
    }
}
