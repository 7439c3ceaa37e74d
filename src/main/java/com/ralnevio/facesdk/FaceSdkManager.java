package com.ralnevio.facesdk;

import android.content.Context;
import android.util.Patterns;

import ec.FaceProcessor;
import ec.ProcessorFactory;
import ec.SdkCore;

import fc.FaceCaptureCallback;
import fc.ImageCallback;
import fc.InitCallback;
import fc.LivenessCallback;
import fc.ProcessingCallback;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jc.FaceCaptureErrorType;
import jc.InitErrorType;
import jc.LivenessStatus;
import jc.RequestErrorType;
import jc.ProcessErrorType;

import kc.FaceCaptureStatus;
import kc.InitError;
import kc.ErrorResult;
import kc.ProcessError;
import kc.RequestError;

import ac.Logger;
import ic.ProcessResult;
import oc.FaceCaptureResult;
import oc.LivenessResult;
import gc.FaceCaptureConfig;
import gc.LivenessConfig;
import gc.ProcessConfig;
import hc.ImageRequest;
import pc.ProcessingResult;
import qc.ProcessInput;
import mc.EventListener;
import mc.SecondaryListener;

/**
 * Main entry point of FaceSDK.
 */
public final class FaceSdkManager extends SdkBase {

    /**
     * Lazily created shared instance; every call to getInstance after the first returns this same
     * object.
     */
    static FaceSdkManager instance;

    /**
     * Held weakly so the manager does not keep the listener alive. Each processor and each capture
     * activity gets this same reference.
     */
    WeakReference<EventListener> eventListener;

    private FaceSdkManager() {
    }

    /**
     * Returns FaceSdkManager instance
     *
     * @return FaceSdkManager instance
     */
    public static FaceSdkManager getInstance() {
        // Created on first use only. Later calls never replace the instance.
        if (instance == null)
            instance = new FaceSdkManager();
        return instance;
    }

    private void initCore(Context context, InitCallback completion) {
        // The result goes through notifyInitResult so the initialized flag is updated before the
        // caller is told.
        SdkCore.init(context, (success, error) -> notifyInitResult(completion, success, error));
    }

    private void notifyInitResult(InitCallback completion, boolean success, InitError error) {
        // Set before the completion runs, so isInitialized already reports true inside the
        // callback. A failed attempt leaves the flag unchanged.
        if (success)
            initialized = true;
        completion.onResult(success, error);
    }

    /**
     * Deinitializes core resources of FaceSDK
     */
    public boolean deinitCore() {
        // Never initialized, or already deinitialized: the core is not touched and false is
        // returned.
        if (!initialized) {
            return false;
        }
        boolean deinitialized = SdkCore.deinit();
        // The flag is cleared only when the core reports a successful deinit. On failure the SDK
        // still counts as initialized.
        if (deinitialized) {
            initialized = false;
        }
        return deinitialized;
    }


    /**
     * Processes an image request.
     *
     * @param request    ImageRequest instance with request params
     * @param completion ImageCallback which is called after processing completed, or error on processing is occurred
     */
    public void processImage(ImageRequest request, ImageCallback completion) {

        // Checks run in order and only the first failure is reported. A null completion is only
        // logged, because there is no callback to report to.
        boolean isValid = true;

        if (completion == null) {
            isValid = false;
            Logger.log("Completion is null");
        } else if (request == null) {
            isValid = false;
            completion.onResult(
                    new ProcessResult.Builder()
                            .setError(new RequestError(RequestErrorType.REQUEST_FAILED, "Input request cannot be null"))
                            .build());
        } else if (request.getImage() == null) {
            isValid = false;
            completion.onResult(
                    new ProcessResult.Builder()
                            .setError(new RequestError(RequestErrorType.REQUEST_FAILED, "Image cannot be null"))
                            .build());
        } else if (request.getConfiguration() == null && request.getScenario() == null) {
            // A request needs at least one of configuration or scenario; either one alone passes.
            isValid = false;
            completion.onResult(
                    new ProcessResult.Builder()
                            .setError(new RequestError(RequestErrorType.REQUEST_FAILED, "Configuration and scenario cannot be null both"))
                            .build());
        }
        if (!isValid) {
            return;
        }

        // A new processor is created for every call and bound to the current event listener
        // reference.
        ProcessorFactory.Processor processor = ProcessorFactory.create(this.getAppContext(), eventListener);
        ((FaceProcessor) processor).process(request, completion);
    }

    /**
     * Returns version of FaceSdkManager
     *
     * @return string representation of version
     */
    public String getVersion() {
        return "5.1.2371";
    }

    /**
     * Returns server URL
     *
     * @return set server url or null
     */

    public String getServiceUrl() {
        // An unset URL and the built-in default URL both read back as null, so callers only ever
        // see a URL they set themselves.
        return (this.serviceUrl == null || this.serviceUrl.equals("https://api.service.example")) ? null : this.serviceUrl;
    }

    /**
     * Initializes FaceSDK core
     *
     * @param context    valid context
     * @param completion callback call for notify about initialization result
     */
    public void initialize(Context context, InitCallback completion) {
        // Without a completion there is nothing to report to, so initialization is not even
        // started.
        if (completion == null)
            return;
        if (context == null) {
            completion.onResult(false, new InitError(InitErrorType.CONTEXT_IS_NULL));
        } else if (initialized) {
            // Already initialized: success is reported at once and the core is not initialized
            // again.
            completion.onResult(true, null);
        } else if (!SdkCore.initInProgress) {
            // Initialization runs on a new single-thread executor, so this method returns before
            // the result arrives. A call made while SdkCore.initInProgress is set gets
            // IN_PROGRESS_ALREADY instead.
            ExecutorService initExecutor = Executors.newSingleThreadExecutor();
            initExecutor.execute(() -> initCore(context, completion));
            initExecutor.shutdown();
        } else {
            completion.onResult(false, new InitError(InitErrorType.IN_PROGRESS_ALREADY));
        }
    }

    /**
     * Checks is core part of FaceSDK is initialized
     *
     * @return <code>true</code> if core is initialized successfully
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Processes input media with default params
     *
     * @param input      frame for process
     * @param completion callback which will be called at processing completion
     */
    public void processWithDefaults(ProcessInput input, ProcessingCallback completion) {
        // Uses a ProcessConfig with every builder default.
        processWithConfig(input, new ProcessConfig.Builder().build(), completion);
    }

    /**
     * Processes input media with custom config
     *
     * @param input      frame for process
     * @param config     custom config
     * @param completion callback which will be called at processing completion
     */
    public void processWithConfig(ProcessInput input, ProcessConfig config, ProcessingCallback completion) {
        // Only completion and input are validated here; a null completion is only logged.
        boolean isValid = true;

        if (completion == null) {
            isValid = false;
            Logger.log("Completion is null");
        } else if (input == null) {
            isValid = false;
            completion.onResult(
                    new ProcessingResult.Builder()
                            .setError(new ProcessError(ProcessErrorType.PROCESSING_FAILED, "Input request cannot be null"))
                            .build());
        }
        if (!isValid) {
            return;
        }

        ProcessorFactory.Processor processor = ProcessorFactory.create(this.getAppContext(), eventListener);
        ((FaceProcessor) processor).processInput(input, config, completion);
    }

    /**
     * Runs Face capture activity with default params
     *
     * @param context    application or activity's context
     * @param completion callback for face capture result or error handling
     */
    public void startFaceCapture(Context context, FaceCaptureCallback completion) {
        // Camera id -1 makes the capture activity pick the first front-facing camera.
        FaceCaptureConfig config = new FaceCaptureConfig.Builder()
                .setHelpEnabled(true)
                .setCameraId(-1)
                .build();
        startFaceCaptureActivity(context, config, completion);
    }

    /**
     * Runs Face capture activity with custom config
     *
     * @param context    application or activity's context
     * @param config     configuration object
     * @param completion callback for face capture result or error handling
     */
    public void startFaceCaptureActivity(Context context, FaceCaptureConfig config, FaceCaptureCallback completion) {
        // Checked in order: completion, context, core initialized, no detection already running.
        // Only the first failure is reported.
        boolean isValid = true;
        if (completion == null) {
            isValid = false;
            Logger.log("Completion is null");
        } else if (context == null) {
            isValid = false;
            Logger.log("Context is null");
            completion.onResult(new FaceCaptureResult.FaceCaptureResultBuilder().setError(new FaceCaptureStatus(FaceCaptureErrorType.CONTEXT_IS_NULL)).build());
        } else if (!initialized) {
            isValid = false;
            Logger.log("FaceSDK core is not initialized");
            completion.onResult(
                    new FaceCaptureResult.FaceCaptureResultBuilder()
                            .setError(new FaceCaptureStatus(FaceCaptureErrorType.NOT_INITIALIZED))
                            .build());
        } else if (faceDetecting) {
            Logger.log("Is detecting face already");
            isValid = false;
            completion.onResult(
                    new FaceCaptureResult.FaceCaptureResultBuilder()
                            .setError(new FaceCaptureStatus(FaceCaptureErrorType.IN_PROGRESS_ALREADY))
                            .build());
        }
        if (!isValid) {
            return;
        }

        // The callback is stored on the shared manager before launch. The activity reads it back
        // and clears it in notifyClientAndFinish.
        faceCallback = completion;
        launchActivity(context, config, FaceCaptureActivity.class);
    }

    /**
     * Set EventListener for event listening
     *
     * @param listener custom listener
     */
    public void setEventListener(EventListener listener) {
        // Replaces any earlier listener; a null listener is still wrapped, so get() then returns
        // null.
        this.eventListener = new WeakReference<>(listener);
    }

    /**
     * Sets server URL
     *
     * @param serviceUrl your server url
     */
    public void setServiceUrl(String serviceUrl) {
        // Only strings matching Patterns.WEB_URL are kept. Anything else, including null, resets
        // the field so the default URL is used.
        if (serviceUrl != null && Patterns.WEB_URL.matcher(serviceUrl).matches()) {
            // One trailing slash is dropped, e.g. a value ending in "/api/" is stored ending in
            // "/api".
            serviceUrl = serviceUrl.endsWith("/") ? serviceUrl.substring(0, serviceUrl.length() - 1) : serviceUrl;
            this.serviceUrl = serviceUrl;
        } else {
            this.serviceUrl = null;
        }
    }

    /**
     * Set Secondary listener for secondary response listening
     *
     * @param listener custom listener
     */
    public void setSecondaryListener(SecondaryListener listener) {
        secondaryListener = new WeakReference<>(listener);
    }

    /**
     * Runs Liveness capture activity with default params
     *
     * @param context    application or activity's context
     * @param completion callback for liveness result or error handling
     */
    public void startLivenessCapture(final Context context, LivenessCallback completion) {
        // The default liveness capture records video.
        LivenessConfig config = new LivenessConfig.Builder().setRecordVideo(true).build();
        startLivenessCaptureActivity(context, config, completion);
    }

    /**
     * Runs Liveness capture activity with custom config
     *
     * @param context    application or activity's context
     * @param config     configuration object
     * @param completion callback for liveness result or error handling
     */
    public void startLivenessCaptureActivity(Context context, LivenessConfig config, LivenessCallback completion) {
        boolean isValid = true;
        if (completion == null) {
            isValid = false;
            Logger.log("Completion is null");
        } else if (context == null) {
            isValid = false;
            Logger.log("Context is null");
            completion.onResult(new LivenessResult.LivenessResultBuilder().setError(new ErrorResult(LivenessStatus.CONTEXT_IS_NULL)).build());
        } else if (!initialized) {
            isValid = false;
            Logger.log("FaceSDK core is not initialized");
            completion.onResult(
                    new LivenessResult.LivenessResultBuilder()
                            .setError(new ErrorResult(LivenessStatus.NOT_INITIALIZED))
                            .build());
        } else if (faceDetecting) {
            isValid = false;
            Logger.log("Is detecting face already");
            completion.onResult(
                    new LivenessResult.LivenessResultBuilder()
                            .setError(new ErrorResult(LivenessStatus.IN_PROGRESS_ALREADY))
                            .build());
        }
        if (!isValid) {
            return;
        }

        // Stored on the shared manager before launch, like faceCallback.
        livenessCallback = completion;
        launchActivity(context, config, LivenessCaptureActivity.class);
    }

    /**
     * Called internally to finish capture activity
     *
     * @param context application or activity's context
     */
    public void finishFaceCapture(Context context) {
        // Clearing the callback means no later result can reach the finished capture's caller.
        clearContext(context);
        faceCallback = null;
    }

    /**
     * Called internally to finish capture activity
     *
     * @param context application or activity's context
     */
    @SuppressWarnings("unused")
    public void finishLivenessCapture(Context context) {
        clearContext(context);
        livenessCallback = null;
    }

}
