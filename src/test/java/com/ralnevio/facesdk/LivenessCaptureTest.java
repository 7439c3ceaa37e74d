/*
 * Drives LivenessCaptureActivity under Robolectric against a local LivenessService and checks the
 * LivenessResult that the SDK hands to a callback. Before each test, setUp prepares a front camera
 * and starts a fresh service, and its URL is given to the FaceSdkManager singleton; tearDown stops
 * that service. start() launches an attempt that records video with START_STEP and returns only
 * once the activity holds session data, so tests can read its session id and sectors. All tests
 * share one result slot, so a test that starts twice clears it between the attempts.
 */
package com.ralnevio.facesdk;

import static com.ralnevio.facesdk.Harness.app;
import static com.ralnevio.facesdk.Harness.feed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import cc.Strings;
import cc.ViewIds;

import gc.LivenessConfig;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import jc.LivenessState;
import jc.LivenessStatus;
import jc.LivenessStep;

import livenessservice.LivenessService;

import mc.SecondaryListener;

import oc.LivenessResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class LivenessCaptureTest {
    /**
     * Filled by the result callback. Tests poll it with waitFor rather than reading it at once,
     * because the result comes after service round trips.
     */
    private final AtomicReference<LivenessResult> result = new AtomicReference<>();
    private LivenessService service;
    private ActivityController<LivenessCaptureActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The second argument, 90, goes with the front camera.
        // pauseEndsTheAttemptByTimeoutPastTheRetryLimit relies on this setup when it expects a 480
        // wide, 640 high image from 640 x 480 frames.
        Harness.setUp(Camera.CameraInfo.CAMERA_FACING_FRONT, 90);
        service = new LivenessService();
        // The manager is a singleton that outlives each test, so the URL of this test's new
        // service must be set again. Without this, requests would go to the port of the previous
        // test's stopped server.
        FaceSdkManager.getInstance().setServiceUrl(service.url());
    }

    @After
    public void tearDown() {
        service.close();
    }

    /**
     * retryLimit goes straight into the config: 0 in the plain tests, 2 where a retry must not end
     * the run, and 1 where the test wants the limit to be passed.
     */
    private LivenessCaptureActivity start(int retryLimit) {
        FaceSdkManager.getInstance().startLivenessCaptureActivity(app(), new LivenessConfig.Builder()
                .setRecordVideo(true).setSteps(LivenessStep.START_STEP).setRetryLimit(retryLimit).build(), result::set);
        // The controller is kept in a field so that a test can drive the lifecycle later, as
        // controller.pause().resume() does.
        controller = Harness.controller(LivenessCaptureActivity.class);
        LivenessCaptureActivity activity = controller.get();
        // sessionData is set once the service has answered POST /session, so the caller can read
        // the sectors and session id.
        Harness.waitFor(() -> activity.sessionData != null);
        return activity;
    }

    @Test
    public void passesWhenTheFaceFollowsTheSectorsAndUploadsTheVideo() {
        List<Integer> answers = new CopyOnWriteArrayList<>();
        // Records the HTTP code of every answer the SDK reports, so the test can tell that some
        // request, such as the video upload, got a 200.
        SecondaryListener listener = (request, code, body) -> answers.add(code);
        FaceSdkManager.getInstance().setSecondaryListener(listener);
        LivenessCaptureActivity activity = start(0);
        Harness.followSectors(activity);
        Harness.waitFor(() -> result.get() != null);
        // The id is read after the result, to check that the result names the same session the
        // activity started.
        String sessionId = activity.sessionData.sessionId;
        assertEquals(LivenessState.PASSED, result.get().getStatus());
        assertEquals(sessionId, result.get().getSessionId());
        Harness.waitFor(() -> service.videos.containsKey(sessionId));
        // The video must hold a whole number of frames. 640 * 480 * 3 / 2 = 460800 bytes is one
        // NV21 frame at 640 x 480: a full luma plane plus interleaved chroma at a quarter of the
        // size.
        assertEquals(0, service.videos.get(sessionId).length % (640 * 480 * 3 / 2));
        Harness.waitFor(() -> answers.contains(200));
        assertNotNull(listener);
        // The session answer and the worker that waited for it start the attempt once between them.
        assertEquals(1, ShadowLog.getLogsForTag("FaceSDK").stream().filter(log -> log.msg.equals("Called start new session")).count());
    }

    @Test
    public void introVideoEnablesGoWhichStartsTheAttempt() {
        FaceSdkManager.getInstance().startLivenessCapture(app(), result::set);
        LivenessCaptureActivity activity = Harness.launched(LivenessCaptureActivity.class);
        View go = activity.findViewById(ViewIds.retryButton);
        // Go is disabled until the intro video has played to its end.
        assertFalse(go.isEnabled());
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(ViewIds.videoView));
        // Playback starts from the prepared callback, so calling it by hand moves the shadow video
        // to START.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(go.isEnabled());
        // Runs the work posted to the main looper, so the image view has its final visibility
        // before the check.
        Harness.idle();
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.imageView).getVisibility());
        go.performClick();
        // The click alone must start an attempt: sessionData appears and the go view is hidden.
        Harness.waitFor(() -> activity.sessionData != null);
        assertEquals(View.INVISIBLE, activity.findViewById(ViewIds.goView).getVisibility());
    }

    @Test
    public void timeLimitShowsTheRetryScreenAndRetryRunsANewAttempt() {
        LivenessCaptureActivity activity = start(2);
        String first = activity.sessionData.sessionId;
        // With four sectors, (s + 2) % 4 is the sector opposite the first one; for example, a
        // first sector of 1 gives 3. Facing that way keeps the attempt from advancing.
        int wrong = (activity.sessionData.sectors[0] + 2) % 4;
        feed(activity, Harness.turnedTo(wrong));
        assertEquals(activity.getString(Strings.msgReturnToSector),
                ((TextView) activity.findViewById(ViewIds.messageText)).getText().toString());
        // Moves the main looper's clock 31 seconds on, past the time limit of the attempt. One
        // more wrong frame is then fed before the test waits for the retry screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        feed(activity, Harness.turnedTo(wrong));
        Harness.waitFor(() -> activity.findViewById(ViewIds.fragmentContainer).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(Strings.timeoutTitle),
                ((TextView) activity.findViewById(ViewIds.resultTitle)).getText().toString());
        // A pause on the retry screen takes no second retry, which would end at the limit of 2.
        controller.pause().resume();
        Harness.idle();
        // No result is delivered while the retry screen waits for the user, since the limit of 2
        // has not been reached.
        assertNull(result.get());
        activity.findViewById(ViewIds.resultRetry).performClick();
        // A new session id shows that the retry asked the service for a new session.
        Harness.waitFor(() -> !first.equals(activity.sessionData.sessionId));
        Harness.followSectors(activity);
        Harness.waitFor(() -> result.get() != null);
        assertEquals(LivenessState.PASSED, result.get().getStatus());
    }

    @Test
    public void pauseEndsTheAttemptByTimeoutPastTheRetryLimit() {
        LivenessCaptureActivity activity = start(1);
        // Three frames facing the first sector finish that sector, which gives the frame later
        // returned in getImages.
        for (int i = 0; i < 3; i++) feed(activity, Harness.turnedTo(activity.sessionData.sectors[0]));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // onPause is called directly rather than through the controller. Even though the attempt
        // was paused, the error it yields is PROCESSING_TIMEOUT.
        activity.onPause();
        Harness.waitFor(() -> result.get() != null);
        assertNotEquals(LivenessState.PASSED, result.get().getStatus());
        assertEquals(LivenessStatus.PROCESSING_TIMEOUT, result.get().getError().getStatus());
        // The frame of the finished sector, turned upright.
        assertEquals(480, result.get().getImages()[0].getWidth());
        assertEquals(640, result.get().getImages()[0].getHeight());
    }

    @Test
    public void closeAndBackGiveCancelled() {
        start(0).findViewById(ViewIds.closeButton).performClick();
        Harness.waitFor(() -> result.get() != null);
        assertEquals(LivenessStatus.CANCELLED, result.get().getError().getStatus());
        result.set(null);
        // The second start comes after result is cleared, so the wait below can only end on the
        // back press's own result.
        start(0).onBackPressed();
        Harness.waitFor(() -> result.get() != null);
        assertEquals(LivenessStatus.CANCELLED, result.get().getError().getStatus());
    }

    @Test
    public void cameraErrorsAreReportedWhenTheUserCloses() {
        // With the permission denied, the activity shows an error button, and closing through it
        // gives CAMERA_NO_PERMISSION.
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        FaceSdkManager.getInstance().startLivenessCapture(app(), result::set);
        Harness.launched(LivenessCaptureActivity.class).findViewById(ViewIds.errorButton).performClick();
        Harness.waitFor(() -> result.get() != null);
        assertEquals(LivenessStatus.CAMERA_NO_PERMISSION, result.get().getError().getStatus());
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // Removing Robolectric's camera entries leaves no camera to open, which is reported as
        // CAMERA_NOT_AVAILABLE.
        org.robolectric.shadows.ShadowCamera.clearCameraInfo();
        result.set(null);
        FaceSdkManager.getInstance().startLivenessCapture(app(), result::set);
        Harness.launched(LivenessCaptureActivity.class).onBackPressed();
        // There is no waitFor here, so on this path the result must already be delivered when
        // onBackPressed returns.
        assertNotNull(result.get());
        assertEquals(LivenessStatus.CAMERA_NOT_AVAILABLE, result.get().getError().getStatus());
    }
}
