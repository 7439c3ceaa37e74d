/*
 * Runs a face liveness capture screen. It plays an intro video and waits for the go/retry button,
 * then starts a liveness session once the detector has delivered session data. It shows the result
 * of each attempt and hands a final LivenessResult to FaceSdkManager before finishing. onCreate
 * builds the detector through FaceDetectorFactory with handleSessionStart as the session callback,
 * and gathers device, camera, user-id and location details into DeviceInfo. A worker started by
 * the button waits on modelLoadedLatch until handleSessionStart or onDestroy releases it. The
 * flags livenessActive, faceDetectionDone and finishRequested decide which result path runs, and
 * pendingResult carries the latest result between the detection, cancel, timeout and finish paths.
 */
package com.ralnevio.facesdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import ac.ImageUtils;
import ac.Logger;

import cc.AnimationResources;
import cc.RawResources;
import cc.Strings;
import cc.ViewIds;

import ec.DefaultLivenessView;
import ec.DeviceInfo;
import ec.DetectionResultEvent;
import ec.FaceDetector;
import ec.FaceDetectorFactory;
import ec.FaceDetectorModule;
import ec.ProcessingStage;
import ec.SessionData;

import gc.LivenessConfig;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jc.CameraErrorType;
import jc.LivenessState;
import jc.LivenessStatus;
import jc.LivenessStep;

import kc.ErrorResult;

import lc.LivenessView;
import lc.LivenessView.LivenessViewListener;

import oc.LivenessResult;
import oc.LivenessResult.LivenessResultBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Specializes the generic capture base for LivenessConfig. It also receives sensor events for
 * device orientation and callbacks as a LivenessViewListener.
 */
public final class LivenessCaptureActivity extends BaseCaptureActivity<LivenessConfig> implements
        SensorEventListener, LivenessViewListener {
    /**
     * Latest accelerometer reading, copied in place by onSensorChanged. It stays all zeros until
     * the first event arrives.
     */
    private final float[] accelerometerValues = new float[3];
    private final float[] magneticValues = new float[3];
    /**
     * Yaw, pitch and roll in radians, recomputed on every sensor event. getDeviceState converts
     * them to degrees.
     */
    private final float[] orientationAngles = new float[3];
    /**
     * Main-looper handler created in initViews. It carries the delayed video replay and is cleared
     * on retry, close and onStop.
     */
    Handler handler;
    /**
     * Detector built in onCreate and used for processing and device info. It is a separate field
     * from super.faceDetector, which the code casts to FaceDetectorModule for reset, resume and
     * abort.
     */
    FaceDetector faceDetector;
    /**
     * True from startLiveness until a result, timeout or cancel arrives. stopLivenessByTimeout and
     * onPause do nothing while it is false, and startSessionUi returns early while it is true.
     */
    private boolean livenessActive;
    /**
     * Set when processing starts in onFaceDetectionCompleted. handleFaceResult drops events unless
     * it is set, and showResults and the cancel paths clear it.
     */
    private boolean faceDetectionDone;
    private VideoView videoView;
    /**
     * Latest result waiting to be delivered. resetDefaults sets it back to null at each session
     * start.
     */
    private LivenessResult pendingResult;
    private SensorManager sensorManager;
    /**
     * One-shot latch opened by handleSessionStart or onDestroy. A CountDownLatch cannot be reset,
     * so any wait after it opens returns at once.
     */
    private final CountDownLatch modelLoadedLatch = new CountDownLatch(1);
    private LivenessView livenessFragment;
    /**
     * Created at most once, by startRetryProcess. Later clicks find it non-null and return before
     * starting a second waiting worker.
     */
    private ExecutorService executor;
    /**
     * Frame bytes handed over by onProcessingStateChanged. processCapturedFrame turns them into
     * the result image, and resetDefaults clears them.
     */
    private byte[] frameData;

    /**
     * Prepared-listener callback. The player argument is unused; playback starts through the
     * VideoView.
     */
    private void startVideoPlayback(MediaPlayer player) {
        videoView.start();
    }

    /**
     * Handles the go/retry button. It stops and hides the intro video and the go view, then drops
     * queued handler work such as the delayed replay. It refreshes device info on the detector
     * before the worker is started.
     */
    private void startRetryProcess(View goView, View clicked) {
        videoView.stopPlayback();
        videoView.setVisibility(View.INVISIBLE);
        goView.setVisibility(View.INVISIBLE);

        handler.removeCallbacksAndMessages(null);
        updateDeviceInfo();

        if (executor != null) return;
        executor = Executors.newSingleThreadExecutor();
        executor.execute(this::awaitModelAndStart);
    }

    /**
     * Points the VideoView at the intro clip bundled in the app's raw resources, using an
     * android.resource URI. The button is passed on so the completion handler can enable it.
     */
    private void setupVideoView(Button button) {
        videoView = findViewById(ViewIds.videoView);
        videoView.setZOrderOnTop(true);
        Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + RawResources.introVideo);
        videoView.setVideoURI(videoUri);
        videoView.setVisibility(View.VISIBLE);
        videoView.setOnPreparedListener(this::startVideoPlayback);
        videoView.setOnCompletionListener(player -> onVideoFinished(button, player));
    }

    /**
     * When the intro ends, enables the button and fades in the image view. It then schedules a
     * replay 6000 ms later on handler, which retry, close and onStop cancel through
     * removeCallbacksAndMessages.
     */
    private void onVideoFinished(Button button, MediaPlayer player) {
        button.setEnabled(true);
        ImageView imageView = findViewById(ViewIds.imageView);
        Animation fadeAnim = AnimationUtils.loadAnimation(this, AnimationResources.fadeInAnimation);
        fadeAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        imageView.startAnimation(fadeAnim);
        fadeAnim.setAnimationListener(new AnimationEndListener(this, imageView));
        handler.postDelayed(this::resumeVideoAfterDelay, 6000);
    }

    /**
     * Result callback registered with the detector in onFaceDetectionCompleted. It marks liveness
     * inactive first, so the timeout path cannot run as well. It then drops the event if
     * processing was never started or showResults has already reset it.
     */
    private void handleFaceResult(DetectionResultEvent value) {
        livenessActive = false;
        if (!faceDetectionDone) return;

        // pendingVideos maps a session id to a stored value. If a value is present, the liveness
        // video is sent with the current attempt count. Otherwise the session id is stored under
        // itself.
        String sessionId = value.getResult().getSessionId();
        String url = pendingVideos.get(sessionId);

        if (url != null) {
            sendLivenessVideo(url, sectorStep);
        } else {
            pendingVideos.put(sessionId, sessionId);
        }

        // The video bookkeeping above still runs when finishing was requested; only the UI and
        // result handling are skipped.
        if (finishRequested) {
            Logger.info("Activity has already finished");
            return;
        }

        pendingResult = value.getResult();
        // Short-circuit order matters: canRetry, which counts an attempt, runs only for non-final
        // results. A non-final result with retries left shows its messages so the user can try
        // again. Anything else ends the activity through notifyResults.
        if (!value.isFinal() && canRetry()) {
            showResults(value.getResultCodes());
        } else {
            notifyResults(pendingResult);
        }
    }

    /**
     * Session callback passed to FaceDetectorFactory. On an error, it finishes with an error
     * result and does not open the latch, so only onDestroy releases a waiting worker.
     */
    private void handleSessionStart(SessionData data) {
        ErrorResult error = data.error;
        if (error != null) {
            notifyResults(new LivenessResultBuilder().setError(error).build());
            return;
        }
        sessionData = data;
        // Opening the latch wakes awaitModelAndStart. startLiveness below sets livenessActive, so
        // the worker's later startSessionUi returns early.
        modelLoadedLatch.countDown();

        resetDefaults();
        super.startNewSession();
        startLiveness();
        uiFragment.setMessage(getString(Strings.processingMessage));
    }

    /**
     * Runs on a runAsync thread. It builds a result from the video name, the session id, an error
     * for the given status and the last frame, then posts the follow-up to the main thread.
     */
    private void processCapturedFrame(LivenessStatus status, Runnable runnable) {
        LivenessResultBuilder livenessResult = new LivenessResultBuilder();
        String videoPath = getVideoFileName();
        // The session id is null when a cancel or timeout happens before any session data has
        // arrived.
        String sessionId = sessionData == null ? null : sessionData.sessionId;
        ErrorResult error = new ErrorResult(status);
        Bitmap[] images = null;
        if (frameData != null) {
            int width = cameraFragment.getFrameWidth();
            int height = cameraFragment.getFrameHeight();
            int rotation = cameraFragment.getOrientation();
            Bitmap bitmap = ImageUtils.decodeFrame(frameData, width, height);
            // Rotate the last captured frame to the camera orientation
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // Rotation swaps the dimensions for quarter turns. For example, a 1280 by 960 frame
            // with rotation 90 becomes a 960 by 1280 bitmap.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            images = new Bitmap[]{rotatedBitmap};
        }

        // pendingResult is written on the worker thread before the post, so the posted runnable
        // reads the new value.
        pendingResult = livenessResult.setData(videoPath, sessionId, error, images).build();
        mainHandler.post(runnable);
    }

    /**
     * Used after the 1000 ms delay on the passed path. It delivers the result the same way as the
     * immediate path.
     */
    private void finishWithResult(LivenessResult result) {
        FaceSdkManager.getInstance().deliverResult(result);
        finish();
    }

    /**
     * Clearing faceDetectionDone makes handleFaceResult ignore further detector events until
     * processing is started again.
     */
    private void showResults(final int[] resultMessages) {
        if (finishRequested) {
            Logger.info("Skip show liveness results when activity has finished");
            return;
        }
        faceDetectionDone = false;
        livenessFragment.displayResults(resultMessages);
        hideCameraViews();
    }

    private static void ignoreClick(View view) {
    }

    /**
     * Each call creates a fresh single-thread executor. Calling shutdown right after execute lets
     * the queued task finish and then ends the thread, so no executor has to be kept.
     */
    private void runAsync(LivenessStatus status, Runnable runnable) {
        ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
        backgroundExecutor.execute(() -> processCapturedFrame(status, runnable));
        backgroundExecutor.shutdown();
    }

    /**
     * Ends the activity with a result unless finishing was already requested. A PASSED result,
     * when the configured steps lack DONE_STEP, lets the fragment run prepareFinish and delays
     * delivery and finish by 1000 ms. Any other case delivers and finishes at once.
     */
    private void notifyResults(LivenessResult result) {
        if (finishRequested) {
            Logger.info("Notify with results to already finished activity");
            return;
        }
        Logger.info("Notify with results, liveness: " + result.getStatus() + ", error: " + (result.getError() == null ? "no error" : result.getError().getMessage()));
        List<LivenessStep> steps = Arrays.asList(config.getSteps());
        if (result.getStatus() == LivenessState.PASSED && !steps.contains(LivenessStep.DONE_STEP)) {
            livenessFragment.prepareFinish();
            // A Handler built without a looper binds to the calling thread's looper, so this path
            // needs a looper thread such as the main thread.
            new Handler().postDelayed(() -> finishWithResult(result), 1000);
        } else {
            FaceSdkManager.getInstance().deliverResult(result);
            finish();
        }
    }

    /**
     * Close button: drops the delayed video replay, then runs the same cancel path as
     * onCloseRequested.
     */
    private void onCloseClick(View view) {
        handler.removeCallbacksAndMessages(null);
        onCloseRequested();
    }

    /**
     * Back path, run after the base back handling. A waiting result is delivered directly, without
     * notifyResults or finish. Otherwise a CANCELLED result is built in the background and
     * delivered by finishCancelled.
     */
    private void cancelByBack() {
        Logger.info("Cancel process by back button");
        faceDetectionDone = false;
        livenessActive = false;
        if (pendingResult != null) {
            FaceSdkManager.getInstance().deliverResult(pendingResult);
        } else {
            runAsync(LivenessStatus.CANCELLED, this::finishCancelled);
        }
    }

    /**
     * Shared by the close and cancel buttons. A waiting result goes through notifyResults;
     * otherwise a CANCELLED result is built in the background first. The detector module is also
     * aborted while detectorActive is set.
     */
    private void cancelProcess() {
        Logger.info("Cancel process");
        faceDetectionDone = false;
        livenessActive = false;
        if (pendingResult != null) {
            notifyResults(pendingResult);
        } else {
            runAsync(LivenessStatus.CANCELLED, this::finishAfterCancel);
        }
        if (detectorActive) {
            ((FaceDetectorModule) super.faceDetector).abort();
        }
    }

    /**
     * Sets up the intro screen. The stored flag go_button_state is false only on the first launch,
     * and is written true right away. So on the first launch the button stays disabled until the
     * video completes, unless the steps contain START_STEP. Later launches enable it at once.
     */
    private void initViews() {
        List<LivenessStep> steps = Arrays.asList(config.getSteps());
        boolean videoFinished = steps.contains(LivenessStep.START_STEP);
        SharedPreferences prefs = getSharedPreferences("FaceSDK", Context.MODE_PRIVATE);
        boolean changed = prefs.getBoolean("go_button_state", false);
        if (!changed) {
            prefs.edit().putBoolean("go_button_state", true).apply();
        }
        boolean buttonState = videoFinished || changed;
        View introView = findViewById(ViewIds.goView);
        introView.setVisibility(View.VISIBLE);
        // The empty listener makes the go view clickable, so taps on it are consumed instead of
        // reaching the views beneath.
        introView.setOnClickListener(LivenessCaptureActivity::ignoreClick);
        handler = new Handler(Looper.getMainLooper());
        findViewById(ViewIds.closeButton).setOnClickListener(this::onCloseClick);
        Button retryButton = findViewById(ViewIds.retryButton);
        retryButton.setEnabled(buttonState);
        retryButton.setOnClickListener(clicked -> startRetryProcess(introView, clicked));
        setupVideoView(retryButton);
        // With START_STEP, the click runs startRetryProcess at once. That stops the intro video
        // just configured and starts the waiting worker.
        if (videoFinished) {
            retryButton.performClick();
        }
    }

    /**
     * Each call increments sectorStep, so it counts attempts. With retryLimit 3 and sectorStep
     * starting at 0, the first three calls return true and the fourth returns false. A limit of 0
     * or less never blocks a retry.
     */
    private boolean canRetry() {
        boolean canRetry = true;
        sectorStep++;
        int retryLimit = config.getRetryLimit();
        if (retryLimit > 0 && sectorStep > retryLimit) {
            canRetry = false;
        }
        Logger.info("Do user has ability to retry: " + canRetry);
        return canRetry;
    }

    /**
     * Follow-up for the back path. It only delivers, since the base back handling has already run.
     */
    private void finishCancelled() {
        FaceSdkManager.getInstance().deliverResult(pendingResult);
    }

    /**
     * Follow-up for cancelProcess. notifyResults also finishes the activity unless finishing was
     * already requested.
     */
    private void finishAfterCancel() {
        notifyResults(pendingResult);
    }

    private void startSessionUi() {
        // handleSessionStart has already started the session that the worker waited for.
        if (livenessActive) return;
        // Same start sequence as handleSessionStart, without the processing message.
        resetDefaults();
        super.startNewSession();
        startLiveness();
    }

    /**
     * Runs on the executor thread. It waits only while session data is missing; an interrupt is
     * logged and the method carries on. It then hops to the UI thread because starting the session
     * updates the UI fragment.
     */
    private void awaitModelAndStart() {
        if (sessionData == null) {
            try {
                Logger.info("Waiting liveness start model...");
                modelLoadedLatch.await();
            } catch (InterruptedException e) {
                Logger.error(e);
            }
        }
        // onDestroy opens the latch, so a worker released that way stops here instead of starting
        // a session.
        if (finishRequested) return;
        runOnUiThread(this::startSessionUi);
    }

    /**
     * Posted 1000 ms after a stage change. It clears completed and resumes the detector module.
     */
    private void resumeFaceDetection() {
        completed = false;
        ((FaceDetectorModule) super.faceDetector).resume();
    }

    /**
     * Delayed replay. It clears any other queued handler work before restarting the video.
     */
    private void resumeVideoAfterDelay() {
        handler.removeCallbacksAndMessages(null);
        videoView.start();
    }

    @Override
    protected void startNewSession() {
        // Per-session state is reset before the base starts the session.
        resetDefaults();
        super.startNewSession();
    }

    /**
     * Follow-up after the timeout result has been built. If a retry is allowed, which counts an
     * attempt, it shows the timeout messages. Otherwise it delivers the PROCESSING_TIMEOUT result
     * stored by processCapturedFrame.
     */
    private void showTimeoutResult() {
        if (canRetry()) {
            Logger.info("Show result by timeout");
            showResults(new int[]{Strings.timeoutTitle, Strings.timeoutMessage});
        } else {
            notifyResults(pendingResult);
        }
    }

    /**
     * Passes the video file name, collected device info and battery level to the detector.
     * BATTERY_PROPERTY_CAPACITY gives the remaining charge as an integer percent. It is called on
     * the button click and on restartSession.
     */
    private void updateDeviceInfo() {
        faceDetector.setDeviceInfo(
                getVideoFileName(),
                DeviceInfo.collect(getApplicationContext()),
                ((BatteryManager) getApplicationContext().getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        );
    }

    /**
     * Prepares a new attempt: the detector module is reset, and any earlier result and frame are
     * dropped.
     */
    private void resetDefaults() {
        Logger.info("Set up default values");
        detectorActive = true;
        ((FaceDetectorModule) super.faceDetector).reset();
        pendingResult = null;
        frameData = null;
    }

    private void startLiveness() {
        completed = false;
        livenessActive = true;
        // Only capture mode 1 updates progress on the UI fragment here.
        if (captureMode == 1) {
            uiFragment.setProgress(4);
        }
    }

    /**
     * The livenessActive guard makes this run once per session, even when onPause and a core
     * timeout both call it. It builds a PROCESSING_TIMEOUT result in the background and continues
     * with showTimeoutResult on the main thread.
     */
    private void stopLivenessByTimeout() {
        if (!livenessActive) return;
        livenessActive = false;

        Logger.info("Stop liveness");
        stopAnimation();
        runAsync(LivenessStatus.PROCESSING_TIMEOUT, this::showTimeoutResult);
    }

    /**
     * Prepares the screen for another attempt. It shows the overlay and progress frames and hides
     * the fragment container that holds the results. It then resets and redraws the face area.
     */
    @Override
    public void restartSession() {
        Logger.info("Restart liveness session");
        stopReason = 0;
        uiFragment.setDetecting(true);
        faceAreaView.reset();
        updateDeviceInfo();
        findViewById(ViewIds.overlayFrame).setVisibility(View.VISIBLE);
        findViewById(ViewIds.progressFrame).setVisibility(View.VISIBLE);
        findViewById(ViewIds.fragmentContainer).setVisibility(View.INVISIBLE);
        faceAreaView.invalidate();
    }

    /**
     * The cancel result is prepared before the base close handling runs.
     */
    @Override
    public void onCancelClicked() {
        Logger.info("Click on cancel button in liveness activity");
        cancelProcess();
        super.onCloseRequested();
    }

    /**
     * Stage change from the detector. It keeps the frame for the result image, switches the face
     * area to the near stage and marks the step completed. Detection resumes 1000 ms later through
     * mainHandler.
     */
    @Override
    public void onProcessingStateChanged(byte[] frame, int sector) {
        super.onProcessingStateChanged(frame, sector);
        Logger.info("Moved to new stage");
        frameData = frame;
        faceAreaView.setStage(ProcessingStage.eFL_ProcessingStage_Near);
        uiFragment.hideProgress();
        uiFragment.setDetecting(false);
        completed = true;
        mainHandler.postDelayed(this::resumeFaceDetection, 1000);
    }

    @Override
    public void onFrameFailed() {
        // A failed frame ends the activity with a PROCESSING_FRAME_FAILED error result.
        notifyResults(new LivenessResultBuilder().setError(new ErrorResult(LivenessStatus.PROCESSING_FRAME_FAILED)).build());
    }

    /**
     * Called when face detection finishes, with the request data. It marks processing as started
     * so handleFaceResult accepts results, attaches both listeners and starts processing.
     * sessionData must be set by now, because its id and video name are read directly.
     */
    @Override
    public void onFaceDetectionCompleted(String sessionId, byte[] body, String publicKey) {
        super.onFaceDetectionCompleted(sessionId, body, publicKey);
        Logger.info("face detection complete");

        uiFragment.hideProgress();
        livenessFragment.onFaceDetectionStarted();

        faceDetectionDone = true;
        faceDetector.setEventListener(FaceSdkManager.getInstance().eventListener);
        faceDetector.setResultListener(new WeakReference<>(this::handleFaceResult));
        faceDetector.startProcessing(getApplicationContext(), sessionId, body, publicKey, sessionData.sessionId, sessionData.videoFileName);
    }

    /**
     * Accuracy changes are ignored; only the readings are used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onBackPressed() {
        // Base back handling runs before cancellation.
        super.onBackPressed();
        cancelByBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The manager's URL is only a default. When an intent exists, its serviceUrl extra
        // replaces it, and a missing extra gives null, which then falls back to the fixed default
        // below.
        String url = FaceSdkManager.getInstance().serviceUrl;
        if (intent != null) {
            url = intent.getStringExtra("serviceUrl");

            boolean permissionGranted = intent.getBooleanExtra("PermissionGranted", true);
            boolean anyCameraAvailable = intent.getBooleanExtra("AnyCameraAvailable", true);

            // Without camera permission or any camera, setup stops here. No sensor manager,
            // detector or views are created. onResume then returns early, and onPause and
            // onDestroy skip their null-guarded steps.
            if (!permissionGranted || !anyCameraAvailable) return;
        }

        if (url == null) {
            url = "https://api.face-service.example";
        }

        sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        faceDetector = (FaceDetector) FaceDetectorFactory.create(url, FaceSdkManager.getInstance().eventListener, new WeakReference<>(this::handleSessionStart));
        // Requests a 1280 by 960 preview, a 4:3 frame.
        cameraFragment.setPreviewSize(1280, 960);

        Context context = getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName;
            String versionCode = String.valueOf(info.versionCode);
            DeviceInfo.packageName = context.getPackageName();
            // Formats the version as name plus code. For example, version name 2.1 with code 45
            // gives "2.1 (45)".
            DeviceInfo.appVersion = version + " (" + versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Collect characteristics of every camera for the device info
        DeviceInfo.cameras = null;
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        // Camera details are gathered only with camera permission. Otherwise DeviceInfo.cameras
        // stays null.
        if (cameraManager != null && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                JSONArray array = new JSONArray();
                for (String cameraId : cameraManager.getCameraIdList()) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    if (characteristics != null) {
                        Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                        int supportedHardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                        StreamConfigurationMap configMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                        Size[] availableSizes = configMap.getOutputSizes(SurfaceTexture.class);
                        float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

                        float focalLength = 0;
                        float horizontalAngle = 0;
                        float verticalAngle = 0;

                        if (focalLengths != null && focalLengths.length > 0) {
                            SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                            if (sensorSize != null) {
                                float sensorWidth = sensorSize.getWidth();
                                float sensorHeight = sensorSize.getHeight();

                                // Field of view is 2·atan(size / (2·focal)), using only the first
                                // focal length. A 6.4 mm wide sensor with a 4.0 mm lens gives
                                // 2·atan(0.8) ≈ 1.35 rad ≈ 77.3°.
                                float horizontalFOV = (float) (2 * Math.atan(sensorWidth / (2 * focalLengths[0])));
                                float verticalFOV = (float) (2 * Math.atan(sensorHeight / (2 * focalLengths[0])));

                                horizontalAngle = (float) Math.toDegrees(horizontalFOV);
                                verticalAngle = (float) Math.toDegrees(verticalFOV);
                                focalLength = focalLengths[0];
                            }
                        }

                        Range<Integer> sensitivityRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                        int minSensitivity = 0;
                        int maxSensitivity = 0;
                        if (sensitivityRange != null) {
                            maxSensitivity = sensitivityRange.getUpper();
                            minSensitivity = sensitivityRange.getLower();
                        }

                        // Any exception here, including a non-numeric camera id in parseInt, jumps
                        // to the catch. That skips the assignment below, so DeviceInfo.cameras
                        // stays null.
                        DeviceInfo.addCamera(array, Integer.parseInt(cameraId), lensFacing, sensorOrientation,
                                supportedHardwareLevel, availableSizes, focalLength, horizontalAngle, verticalAngle,
                                minSensitivity, maxSensitivity);
                    }
                }
                DeviceInfo.cameras = array;
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        // Per-install user id. It is read from default preferences, or generated as a random UUID
        // and stored on the first run.
        String key = "RGLUserID";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        DeviceInfo.userID = prefs.getString(key, null);
        if (DeviceInfo.userID == null) {
            DeviceInfo.userID = UUID.randomUUID().toString();
            prefs.edit().putString(key, DeviceInfo.userID).apply();
        }

        if (config.isLocationRequired()) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // getBestProvider with enabledOnly false may return a disabled provider. Either fine
            // or coarse permission is enough. A null last-known location leaves
            // DeviceInfo.location unchanged.
            String provider = locationManager.getBestProvider(new Criteria(), false);
            if (provider != null && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    DeviceInfo.location = location;
                }
            }
        }

        // initViews creates handler, which the retry, close and replay paths rely on.
        initViews();

        // A configured view class is built through its public no-argument constructor. Any
        // reflection failure is logged, and the default view is used instead.
        if (config.getViewClass() != null) {
            try {
                livenessFragment = config.getViewClass().getConstructor().newInstance();
            } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                Logger.error(e);
            }
        }
        if (livenessFragment == null) {
            livenessFragment = new DefaultLivenessView();
        }
        getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, livenessFragment).commit();
        faceAreaView.init();
    }

    /**
     * Releases the detector and opens the latch so a waiting worker wakes and sees
     * finishRequested. It then shuts the executor down, which lets any running task complete.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (faceDetector != null) {
            faceDetector.release();
        }
        if (modelLoadedLatch != null) {
            modelLoadedLatch.countDown();
        }
        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * Sensors are unregistered first. If liveness is running, the detector is stopped: the module
     * is aborted while detectorActive is set, otherwise stopDetection runs. The timeout path then
     * runs, and resources are released.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (!livenessActive) return;

        Logger.info("Stop liveness by timeout");
        if (detectorActive) {
            Logger.info("Abort face detector module");
            ((FaceDetectorModule) super.faceDetector).abort();
        } else {
            stopDetection();
        }

        stopReason = 3;
        stopLivenessByTimeout();
        releaseResources();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sensorManager == null) return;
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
        }
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Copies the reading from whichever sensor reported, then recomputes orientation from both
     * latest arrays. Until both sensors have reported, one array is still all zeros.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(sensorEvent.values, 0, accelerometerValues, 0, accelerometerValues.length);
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(sensorEvent.values, 0, magneticValues, 0, magneticValues.length);
        }

        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticValues);
        SensorManager.getOrientation(rotationMatrix, orientationAngles);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // handler is null when onCreate returned before initViews.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The error result is only stored in pendingResult. Later cancel or back paths deliver it.
     */
    @Override
    protected void showCameraError(CameraErrorType errorType) {
        super.showCameraError(errorType);
        LivenessStatus status = errorType == CameraErrorType.CAMERA_NOT_AVAILABLE
                ? LivenessStatus.CAMERA_NOT_AVAILABLE
                : LivenessStatus.CAMERA_NO_PERMISSION;
        pendingResult = new LivenessResultBuilder().setError(new ErrorResult(status)).build();
    }

    /**
     * Core timeout: runs the timeout path, then aborts with the request data so processing still
     * starts.
     */
    @Override
    public void onFaceDetectionError(byte[] body, String publicKey) {
        super.onFaceDetectionError(body, publicKey);
        Logger.info("timeout from Core");
        stopReason = 2;
        stopLivenessByTimeout();
        abortOperation(body, publicKey);
    }

    /**
     * Produces {"deviceOrientation":{"yaw","pitch","roll"}} in degrees, with the pitch sign
     * flipped. For example, a pitch of -0.5 rad is reported as about 28.6.
     */
    @Override
    protected String getDeviceState() {
        if (orientationAngles == null) return null;
        JSONObject object = new JSONObject();
        JSONObject orientation = new JSONObject();
        try {
            orientation.put("yaw", Math.toDegrees(orientationAngles[0]));
            orientation.put("pitch", -Math.toDegrees(orientationAngles[1]));
            orientation.put("roll", Math.toDegrees(orientationAngles[2]));
            object.put("deviceOrientation", orientation);
            return object.toString();
        } catch (JSONException e) {
            Logger.error(e);
        }
        return null;
    }

    @Override
    public void onCameraPermissionResult(boolean granted) {
        super.onCameraPermissionResult(granted);
        // After the base handles the permission result, the UI fragment is set to state 4.
        uiFragment.setState(4);
    }

    @Override
    protected String getVideoFileName() {
        String name = config.getVideoName();
        // The configured video name wins. Otherwise the session's file name is used, or null when
        // there is no session data yet.
        return name == null ? (sessionData == null ? null : sessionData.videoFileName) : name;
    }

    /**
     * Stops the animation. When both body and key are present, it does the same pending-video
     * bookkeeping as handleFaceResult. It then starts processing with a null first session id,
     * reading sessionData directly, so sessionData must be set.
     */
    @Override
    public void abortOperation(byte[] body, String publicKey) {
        Logger.info("Abort operation called");
        stopAnimation();
        if (body != null && publicKey != null) {
            String sessionId = sessionData.sessionId;
            String url = pendingVideos.get(sessionId);

            if (url != null) {
                sendLivenessVideo(url, sectorStep);
            } else {
                pendingVideos.put(sessionId, sessionId);
            }

            faceDetector.setEventListener(FaceSdkManager.getInstance().eventListener);
            faceDetector.startProcessing(getApplicationContext(), null, body, publicKey, sessionData.sessionId, sessionData.videoFileName);
        } else {
            Logger.warning("Request body or public key is null");
        }
    }

    @Override
    protected boolean isVideoQueueEnabled() {
        // Liveness capture turns off the base video queue.
        return false;
    }

    @Override
    public void onCloseRequested() {
        Logger.info("Click on close button in liveness activity");
        // The cancel result is prepared before the base close handling runs.
        cancelProcess();
        super.onCloseRequested();
    }
}
