/*
 * Makes the service calls of a detector on one background thread and hands the answers back on the
 * main thread. setDeviceInfo opens a session and passes the filled SessionData to sessionListener;
 * startProcessing sends one attempt's log with that session's id and key, and posts a
 * DetectionResultEvent to the result listener. Since one single-thread executor serves both, a
 * processing request queued after a session request runs after it. serviceUrl and sessionListener
 * need to be set before either call, and release stops later work.
 */
package ec;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import jc.LivenessState;
import jc.LivenessStatus;

import kc.ErrorResult;

import mc.EventListener;

import oc.LivenessResult.LivenessResultBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The part of a detector that talks to the liveness service. Answers reach the listeners on the
 * main thread.
 */
public abstract class DetectorBase {
    String serviceUrl;
    WeakReference<EventListener> eventListener;
    Consumer<SessionData> sessionListener;
    /**
     * setResultListener unwraps the reference at once, so this holds the listener strongly; a
     * reference that is already cleared leaves null, and results are then dropped.
     */
    private Consumer<DetectionResultEvent> resultListener;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps the requests in order and off the main thread.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();

    public void setEventListener(WeakReference<EventListener> listener) {
        eventListener = listener;
    }

    public void setResultListener(WeakReference<Consumer<DetectionResultEvent>> listener) {
        resultListener = listener.get();
    }

    /** Starts a session on the service with this device's info. */
    public void setDeviceInfo(String videoFileName, JSONObject deviceInfo, int battery) {
        network.execute(() -> {
            SessionData data = new SessionData();
            try {
                JSONObject answer = post("/session", new JSONObject().put("videoFileName", videoFileName)
                        .put("device", deviceInfo).put("battery", battery));
                data.sessionId = answer.getString("sessionId");
                data.videoFileName = answer.getString("videoFileName");
                data.key = answer.getString("key");
                data.numSectors = answer.getInt("numSectors");
                JSONArray sectors = answer.getJSONArray("sectors");
                data.sectors = new int[sectors.length()];
                // A missing or mistyped field throws, and the session is then reported with an
                // API_CALL_FAILED error; fields read before that point stay set.
                for (int i = 0; i < data.sectors.length; i++) data.sectors[i] = sectors.getInt(i);
            } catch (IOException | JSONException e) {
                data.error = new ErrorResult(LivenessStatus.API_CALL_FAILED);
            }
            // Posted even when the call failed, so sessionListener must not be null by then.
            mainHandler.post(() -> sessionListener.accept(data));
        });
    }

    /** Sends an attempt's processing log to the service; its decision goes to the result listener. */
    public void startProcessing(Context context, String detectionSessionId, byte[] processingLog, String key,
                                String sessionId, String videoFileName) {
        network.execute(() -> {
            LivenessResultBuilder result = new LivenessResultBuilder();
            // Starts true, so a failed call ends the capture rather than allowing a retry.
            boolean isFinal = true;
            try {
                JSONObject answer = post("/liveness", new JSONObject().put("sessionId", sessionId).put("key", key)
                        .put("log", new JSONObject(new String(processingLog, StandardCharsets.UTF_8))));
                result.setStatus(answer.getBoolean("passed") ? LivenessState.PASSED : LivenessState.NOT_PASSED)
                        .setData(videoFileName, sessionId, null, null);
                // If "final" is missing, the status set above stays and the error data is added
                // beside it.
                isFinal = answer.getBoolean("final");
            } catch (IOException | JSONException e) {
                result.setData(videoFileName, sessionId, new ErrorResult(LivenessStatus.API_CALL_FAILED), null);
            }
            DetectionResultEvent event = new DetectionResultEvent(result.build(), isFinal);
            mainHandler.post(() -> {
                // Checked on the main thread when the event runs, so a listener set meanwhile
                // still gets it.
                if (resultListener != null) resultListener.accept(event);
            });
        });
    }

    public void release() {
        // Requests already queued still run; later calls to setDeviceInfo or startProcessing are
        // rejected by the executor.
        network.shutdown();
    }

    private JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        // The weak listener is resolved for every request; once collected, no events are reported.
        EventListener listener = eventListener == null ? null : eventListener.get();
        return new JSONObject(ApiClient.post(serviceUrl + path, "application/json",
                body.toString().getBytes(StandardCharsets.UTF_8), listener, null));
    }
}
