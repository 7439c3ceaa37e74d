/*
 * Holds the state that lasts across one capture: whether it is running, the service address, the
 * pending callbacks and the application context. launchActivity records the context, marks a
 * capture as running and starts the given activity with the configuration and the device checks
 * packed as extras. deliverResult later clears the pending liveness callback and the running flag
 * before invoking that callback.
 */
package com.ralnevio.facesdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import fc.FaceCaptureCallback;
import fc.LivenessCallback;

import gc.CaptureConfig;
import gc.LivenessConfig;

import java.lang.ref.WeakReference;

import mc.SecondaryListener;

import oc.LivenessResult;

/**
 * The state FaceSdkManager shares with the capture screens.
 */
public abstract class SdkBase {
    boolean initialized;
    /** A capture screen is open and has not delivered its result yet. */
    boolean faceDetecting;
    String serviceUrl;
    /**
     * Held weakly, so the SDK does not keep the listener from being garbage collected.
     */
    WeakReference<SecondaryListener> secondaryListener;
    FaceCaptureCallback faceCallback;
    LivenessCallback livenessCallback;
    private Context context;

    Context getAppContext() {
        return context;
    }

    void launchActivity(Context context, CaptureConfig config, Class<? extends Activity> activity) {
        // The application context is kept rather than the caller's, so a passed Activity is not
        // retained after it goes away.
        this.context = context.getApplicationContext();
        faceDetecting = true;
        // The config must also be Parcelable or this cast fails at runtime. Camera permission and
        // camera presence are checked here and passed along as flags, and recording is requested
        // only for a LivenessConfig with video recording on.
        Intent intent = new Intent(context, activity)
                .putExtra("configuration", (Parcelable) config)
                .putExtra("serviceUrl", serviceUrl)
                .putExtra("PermissionGranted", ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED)
                .putExtra("AnyCameraAvailable", Camera.getNumberOfCameras() > 0)
                .putExtra("DoRecordLiveness", config instanceof LivenessConfig && ((LivenessConfig) config).isRecordVideo());
        // Android requires a new task when an activity is started from a context that is not an
        // Activity.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The argument is not used; whatever context is stored is cleared.
     */
    void clearContext(Context context) {
        this.context = null;
    }

    /** Hands the result to the pending callback once; a new capture may start after it. */
    void deliverResult(LivenessResult result) {
        // The callback is detached first, so a second delivery, even one made from inside
        // onResult, finds nothing to call; the running flag drops before the call so onResult can
        // start a new capture.
        LivenessCallback callback = livenessCallback;
        livenessCallback = null;
        faceDetecting = false;
        if (callback != null) callback.onResult(result);
    }
}
