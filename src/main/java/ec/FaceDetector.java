/*
 * Takes camera frames, finds faces on one worker thread and judges each face against an oval on
 * the main thread, reporting through the Listener. startSession must run before detect does
 * anything. It lays out a normal oval and a larger near oval and picks the sector list. detect
 * then hands one frame at a time to the worker, and onFaces counts the consecutive frames in which
 * the face is well placed. In single capture mode the first full hold ends the run with a PNG
 * crop; in sector mode each hold logs the sector, pauses until resume and moves on. A generation
 * counter, bumped by reset, discards results from frames that started earlier.
 */
package ec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Base64;

import ac.ImageUtils;
import ac.Logger;

import facecore.FaceCore;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Follows the face through the frames of a session. Without session data it captures one well
 * placed face; with it, it walks the session's sectors and logs each one for the service.
 */
public class FaceDetector extends DetectorBase implements FaceDetectorModule {
    /** Frames the face must hold a place for. */
    static final int HOLD_FRAMES = 3;
    /** Centre offset, in oval sizes, past which the face counts as turned toward a sector. */
    static final float TURN = 0.2f;
    /**
     * Measured from startSession with elapsedRealtime and checked only when a frame's result
     * reaches onFaces, so a run that gets no analysed frames is never timed out here.
     */
    static final long TIME_LIMIT_MS = 30000;

    public interface Listener {
        void onProcessingStateChanged(byte[] frame, int sector);

        void onTargetSectorChanged(int sector);

        void onFaceDetectionCompleted(String sessionId, byte[] processingLog, String detectionToken);

        void onFeedbackChanged(FeedbackMessage feedbackMessage, ProcessingStatus processingStatus, float progress, int sector,
                               FeedbackModel.Result.Details.FeedbackInfo feedbackInfo, RectF faceRect, ProcessingStage processingStage);

        void onFaceDetectionError(byte[] processingLog, String detectionToken);

        void onTimeout();

        void onFrameFailed();

        void abortOperation(byte[] processingLog, String detectionToken);
    }

    private final Listener listener;
    /**
     * A single thread, so at most one frame is analysed at a time; busy keeps a second frame from
     * queueing behind it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by the thread that calls detect and cleared on the main thread when the result posts,
     * hence volatile.
     */
    private volatile boolean busy;
    private boolean running;
    private boolean paused;
    /**
     * Stamp of the current run; a result carrying a different stamp was started before the last
     * reset and is dropped.
     */
    private int generation;
    private SessionData session;
    private int frameWidth;
    private int frameHeight;
    private int orientation;
    private List<FaceRect> faceRects;
    /**
     * Sector ids to visit, in order; an empty array means single capture mode.
     */
    private int[] sectors;
    private int sectorIndex;
    /**
     * Consecutive frames in which the face held its place; any frame that does not hold sets it
     * back to 0.
     */
    private int holdFrames;
    /**
     * Frames whose result reached onFaces in this run; written into each sector entry and into the
     * processing log.
     */
    private int frames;
    private ProcessingStage stage;
    private long startTime;
    private JSONArray log;
    private JSONObject conditions;
    /** What the screen said of the device with the last frame, such as its orientation. */
    private String deviceState;

    public FaceDetector(Context context, Listener listener) {
        this.listener = listener;
    }

    /**
     * Lays out the ovals for an upright preview of previewWidth x previewHeight and starts
     * following the face. A null oval gives the default one.
     */
    public SessionResult startSession(SessionData session, int previewWidth, int previewHeight, int orientation,
                                      boolean frontCamera, int displayRotation, int battery, float brightness,
                                      float speed, Rect oval) {
        this.session = session;
        this.orientation = orientation;
        // At 90 or 270 degrees the camera frame is the preview turned on its side, so width and
        // height swap: a 480x640 preview at 90 degrees reads 640x480 frames.
        boolean sideways = orientation % 180 != 0;
        frameWidth = sideways ? previewHeight : previewWidth;
        frameHeight = sideways ? previewWidth : previewHeight;
        if (oval == null) {
            // The default oval is 9/20 of the preview width wide and 13/10 of that tall, capped at
            // 7/10 of the preview height, and centred. A 720x1280 preview gives width 324, height
            // 421 and bounds 198,429 to 522,850.
            int width = previewWidth * 9 / 20;
            int height = Math.min(width * 13 / 10, previewHeight * 7 / 10);
            oval = new Rect((previewWidth - width) / 2, (previewHeight - height) / 2, (previewWidth + width) / 2, (previewHeight + height) / 2);
        }
        Rect near = new Rect(oval);
        // The near oval grows by an eighth of the oval's width and height on each side, which
        // turns the example into 158,377 to 562,902.
        near.inset(-oval.width() / 8, -oval.height() / 8);
        faceRects = Arrays.asList(new FaceRect(oval), new FaceRect(near));
        // Without a session, or without sectors, the array is empty and onFaces runs in single
        // capture mode.
        sectors = session == null || session.sectors == null ? new int[0] : session.sectors;
        try {
            // org.json rejects NaN or infinite doubles with JSONException. That exception is only
            // logged, and conditions then keeps the value it had before.
            conditions = new JSONObject().put("frontCamera", frontCamera).put("displayRotation", displayRotation)
                    .put("battery", battery).put("brightness", brightness).put("speed", speed);
        } catch (JSONException e) {
            Logger.error(e);
        }
        // reset clears running, so running has to be set after it. The new generation also drops
        // any result still in flight from an earlier session.
        reset();
        running = true;
        startTime = SystemClock.elapsedRealtime();
        // initialSector is the first sector to visit, or -1 in single capture mode; numSectors is
        // 0 without a session.
        return new SessionResult(faceRects, session == null ? 0 : session.numSectors, sectors.length > 0 ? sectors[0] : -1);
    }

    public boolean isBusy() {
        return busy;
    }

    /** Looks at one NV21 frame on a worker thread; the listener hears of it on the main thread. */
    public void detect(Context context, ByteBuffer buffer, String deviceState) {
        // Frames are dropped, not queued, when no session runs, while paused after a sector, and
        // while the previous frame is still being analysed.
        if (!running || paused || busy) return;
        // array() needs an array-backed buffer and returns the backing array itself, not a copy,
        // and the worker reads that array later.
        byte[] frame = buffer.array();
        // An NV21 frame needs width*height*3/2 bytes, 460800 for 640x480; a shorter buffer is
        // reported through onFrameFailed.
        if (frame.length < frameWidth * frameHeight * 3 / 2) {
            listener.onFrameFailed();
            return;
        }
        busy = true;
        this.deviceState = deviceState;
        // Captured here so that the main-thread callback can tell whether reset ran while this
        // frame was being analysed.
        int started = generation;
        worker.execute(() -> {
            List<int[]> faces = FaceCore.findFaces(frame, frameWidth, frameHeight);
            mainHandler.post(() -> {
                // busy is cleared even when the result is dropped, so the next frame is accepted.
                busy = false;
                if (running && !paused && started == generation) onFaces(frame, faces);
            });
        });
    }

    private void onFaces(byte[] frame, List<int[]> faces) {
        frames++;
        // Past the time limit the run ends with onFaceDetectionError, which carries the log and
        // the session key; this frame sends no feedback.
        if (SystemClock.elapsedRealtime() - startTime > TIME_LIMIT_MS) {
            running = false;
            listener.onFaceDetectionError(processingLog(), session == null ? null : session.key);
            return;
        }
        // Once the first sector is done the stage is Near, and faces are measured against the
        // larger oval.
        FaceRect oval = faceRects.get(stage == ProcessingStage.eFL_ProcessingStage_Near ? 1 : 0);
        FeedbackMessage message = FeedbackMessage.eFL_Message_NoFace;
        FeedbackModel.Result.Details.FeedbackInfo info = null;
        RectF faceRect = null;
        int sector = -1;
        boolean holding = false;
        if (!faces.isEmpty()) {
            Rect face = upright(faces.get(0));
            faceRect = new RectF(face);
            // Offsets are the distance from the oval's centre to the face's centre, in oval widths
            // and heights, and size is face height over oval height. With the 324x421 oval centred
            // at 360,639, a face 380 tall centred at 425,639 gives 0.2006, 0 and about 0.90.
            info = new FeedbackModel.Result.Details.FeedbackInfo((face.exactCenterX() - oval.point.x) / oval.rect.width(),
                    (face.exactCenterY() - oval.point.y) / oval.rect.height(), face.height() / (float) oval.rect.height());
            // In that example the offset length is 0.2006, which reaches TURN, so the face counts
            // as turned and falls in sector 0.
            boolean turned = Math.hypot(info.offsetX, info.offsetY) >= TURN;
            // Without a session sectorOf is given 1 sector, so any turned face reads as sector 0.
            sector = turned ? sectorOf(info.offsetX, info.offsetY, session == null ? 1 : session.numSectors) : -1;
            // The checks run in order: several faces, then too small, then too large, then
            // placement. Only the first face is measured, even when several are found.
            if (faces.size() > 1) {
                message = FeedbackMessage.eFL_Message_FaceNotDetected;
            } else if (info.size < 0.6f) {
                message = FeedbackMessage.eFL_Message_TooFar;
            } else if (info.size > 1.4f) {
                message = FeedbackMessage.eFL_Message_TooClose;
            } else if (sectors.length == 0) {
                holding = !turned;
                message = turned ? FeedbackMessage.eFL_Message_FaceNotDetected : FeedbackMessage.eFL_Message_HoldStill;
            } else if (!turned) {
                message = FeedbackMessage.eFL_Message_TurnHead;
            } else {
                // Sector mode holds only while the face is turned toward the current target
                // sector.
                holding = sector == sectors[sectorIndex];
                message = holding ? FeedbackMessage.eFL_Message_HoldStill : FeedbackMessage.eFL_Message_ReturnToSector;
            }
        }
        // Any frame that does not hold restarts the count, so HOLD_FRAMES consecutive holding
        // frames are needed.
        holdFrames = holding ? holdFrames + 1 : 0;
        // Progress counts the finished sectors plus the partial hold. With 4 sectors, sectorIndex
        // 1 and 2 held frames it is (1 + 2/3) / 4, about 0.42; single mode gives 2/3 for 2 held
        // frames.
        float progress = sectors.length == 0 ? holdFrames / (float) HOLD_FRAMES
                : (sectorIndex + holdFrames / (float) HOLD_FRAMES) / sectors.length;
        ProcessingStatus status = faces.isEmpty() ? ProcessingStatus.eFL_Status_Searching
                : holding ? ProcessingStatus.eFL_Status_Holding : ProcessingStatus.eFL_Status_Detecting;
        // Feedback goes out for every analysed frame, including the frame that completes a hold.
        listener.onFeedbackChanged(message, status, progress, sector, info, faceRect, stage);
        if (holdFrames < HOLD_FRAMES) return;
        holdFrames = 0;
        if (sectors.length == 0) {
            running = false;
            // Single capture ends with the Base64 PNG crop of the face, the raw frame and the
            // format name.
            listener.onFaceDetectionCompleted(encodeFace(frame, faces.get(0)), frame, "PNG");
            return;
        }
        try {
            // info is never null here, because holding needs a face.
            log.put(new JSONObject().put("sector", sectors[sectorIndex]).put("offsetX", info.offsetX)
                    .put("offsetY", info.offsetY).put("size", info.size).put("frame", frames).put("device", deviceState));
        } catch (JSONException e) {
            Logger.error(e);
        }
        sectorIndex++;
        stage = ProcessingStage.eFL_ProcessingStage_Near;
        boolean done = sectorIndex == sectors.length;
        // After a finished sector, frames are ignored until resume is called.
        paused = !done;
        // This call gets the next target while sectors remain, and the last sector once all are
        // done; for sectors {2, 5} it gets 5 both times.
        listener.onProcessingStateChanged(frame, sectors[done ? sectorIndex - 1 : sectorIndex]);
        if (done) {
            running = false;
            listener.onFaceDetectionCompleted(session.sessionId, processingLog(), session.key);
        } else {
            listener.onTargetSectorChanged(sectors[sectorIndex]);
        }
    }

    /** Sector 0 lies to the right of the oval's centre, the next ones follow clockwise. */
    static int sectorOf(float offsetX, float offsetY, int numSectors) {
        // atan2 gives -180 to 180 degrees, shifted here into 0 to 360. The modulo wraps angles
        // that round up to numSectors: with 8 sectors, 358 degrees rounds 7.96 to 8 and becomes 0,
        // and an offset straight down gives 90 degrees and sector 2. numSectors must be at least
        // 1.
        double angle = (Math.toDegrees(Math.atan2(offsetY, offsetX)) + 360) % 360;
        return (int) Math.round(angle * numSectors / 360) % numSectors;
    }

    /** Turns a box of the camera frame into the upright preview's coordinates. */
    private Rect upright(int[] box) {
        Rect rect = new Rect(box[0], box[1], box[2], box[3]);
        int height = frameHeight;
        int width = frameWidth;
        // Each quarter turn rotates the box clockwise inside a frame that is height pixels tall,
        // then swaps the tracked width and height. At orientation 90, box 100,50,200,150 in a
        // 640x480 frame becomes 330,100,430,200 in the upright 480x640 image.
        for (int turn = 0; turn < orientation / 90; turn++) {
            rect.set(height - rect.bottom, rect.left, height - rect.top, rect.right);
            int swap = width;
            width = height;
            height = swap;
        }
        return rect;
    }

    private String encodeFace(byte[] frame, int[] box) {
        Bitmap bitmap = ImageUtils.decodeFrame(frame, frameWidth, frameHeight);
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        // The crop is taken in camera-frame coordinates and turned by orientation afterwards, so
        // the PNG comes out upright.
        Bitmap face = Bitmap.createBitmap(bitmap, box[0], box[1], box[2] - box[0], box[3] - box[1], matrix, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        face.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_PADDING and NO_WRAP give a single line with no trailing = characters.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private byte[] processingLog() {
        // Used for timeout, abort and completion: the frame count, the per-sector entries and the
        // conditions, as UTF-8 JSON.
        JSONObject object = new JSONObject();
        try {
            object.put("frames", frames).put("sectors", log).put("conditions", conditions);
        } catch (JSONException e) {
            Logger.error(e);
        }
        return object.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void abort() {
        // Only a running detector reports an abort, so nothing is sent after completion, timeout
        // or stop.
        if (!running) return;
        running = false;
        listener.abortOperation(processingLog(), session == null ? null : session.key);
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public void reset() {
        running = false;
        paused = false;
        // Bumping the generation makes the result of any frame still on the worker be dropped.
        generation++;
        sectorIndex = 0;
        holdFrames = 0;
        frames = 0;
        stage = ProcessingStage.eFL_ProcessingStage_Normal;
        log = new JSONArray();
    }

    public void stop() {
        // Unlike abort, this tells the listener nothing and keeps the counters and the log.
        running = false;
    }

    @Override
    public void release() {
        reset();
        // shutdown lets a frame already on the worker finish; its result is dropped because reset
        // ended the run and changed the generation.
        worker.shutdown();
        super.release();
    }
}
