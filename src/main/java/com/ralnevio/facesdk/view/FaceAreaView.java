/*
 * Draws the capture overlay in a single onDraw pass: a shade with the face oval cut out, the
 * oval's outline, a ring of sector arcs, a progress arc and an optional pulsing hint rectangle.
 * The capture code pushes state in through setters such as face rects with frame geometry, stage,
 * target and current sector, progress and the hold-still flags, and each setter invalidates so the
 * next draw shows it. The oval is one of the supplied face rects mapped from frame to view
 * coordinates by toViewRect. Done marks live in doneSectors, which is reallocated whenever the
 * sector count changes or the view is reset.
 */
package com.ralnevio.facesdk.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ec.FaceRect;
import ec.FeedbackMessage;
import ec.ProcessingStage;

import java.util.ArrayList;
import java.util.List;

/**
 * The overlay over the camera: a shade with the face oval cut out, the sectors around it and the
 * progress of the attempt.
 */
public class FaceAreaView extends View {
    private static final int GREEN = 0xff66bb6a;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds a copy of the list, so later changes to the caller's list are not drawn until
     * setFaceRects runs again.
     */
    private final List<FaceRect> faceRects = new ArrayList<>();
    private float aspectWidth = 1;
    private float aspectHeight = 1;
    private int frameWidth;
    private int frameHeight;
    private ProcessingStage stage = ProcessingStage.eFL_ProcessingStage_Normal;
    private int numSectors;
    private int targetSector = -1;
    private int currSector = -1;
    private int quarterTurns;
    /**
     * onDraw indexes this for every sector, so it is always reallocated together with numSectors.
     */
    private boolean[] doneSectors = new boolean[0];
    private boolean light;
    private boolean transparent;
    private boolean holdStill;
    private boolean faceHoldStill;
    private boolean sectorHint;
    private float progress;
    private RectF hintRect;
    private float hintScale = 1;

    public FaceAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() {
        transparent = false;
        // The transparent flag is cleared only here; reset leaves it as it is.
        reset();
    }

    /** Back to the start of an attempt: normal stage, no sector done, no progress. */
    public void reset() {
        stage = ProcessingStage.eFL_ProcessingStage_Normal;
        // Clears the done marks for the current count but keeps targetSector.
        doneSectors = new boolean[numSectors];
        currSector = -1;
        progress = 0;
        holdStill = faceHoldStill = sectorHint = false;
        invalidate();
    }

    /** A light shade lights the face while detecting. */
    public void setLightState(boolean light) {
        this.light = light;
        invalidate();
    }

    public int getOverlayColor() {
        // Transparency overrides the light state; otherwise the shade is translucent white when
        // light and translucent black when not.
        return transparent ? 0 : light ? 0xe6ffffff : 0xcc000000;
    }

    public void setBackgroundOverlayTransparent(boolean transparent) {
        this.transparent = transparent;
        invalidate();
    }

    public void setFaceRects(List<FaceRect> rects, float aspectWidth, float aspectHeight, int frameWidth, int frameHeight) {
        faceRects.clear();
        faceRects.addAll(rects);
        this.aspectWidth = aspectWidth;
        this.aspectHeight = aspectHeight;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        invalidate();
    }

    /** Maps a rect of the upright preview onto the view. */
    public static RectF toViewRect(FaceAreaView view, FaceRect faceRect, float aspectWidth, float aspectHeight, int frameWidth, int frameHeight) {
        return toViewRect(view, new RectF(faceRect.rect), aspectWidth, aspectHeight, frameWidth, frameHeight);
    }

    private static RectF toViewRect(View view, RectF rect, float aspectWidth, float aspectHeight, int frameWidth, int frameHeight) {
        // The view's width is scaled against the frame's height and its height against the frame's
        // width, because rects come from the upright preview. A 1080x1920 view with a 640x480
        // frame and aspects of 1 gives scaleX 2.25 and scaleY 3, so a left edge at 100 becomes
        // 225.
        float scaleX = view.getWidth() / (frameHeight / aspectHeight);
        float scaleY = view.getHeight() / (frameWidth / aspectWidth);
        return new RectF(rect.left * scaleX, rect.top * scaleY, rect.right * scaleX, rect.bottom * scaleY);
    }

    public RectF getOvalRectF() {
        // With fewer than two rects the oval is empty, so the whole view is shaded with no hole.
        if (faceRects.size() < 2) return new RectF();
        // The near stage uses the second rect and every other stage the first.
        FaceRect oval = faceRects.get(stage == ProcessingStage.eFL_ProcessingStage_Near ? 1 : 0);
        return toViewRect(this, oval, aspectWidth, aspectHeight, frameWidth, frameHeight);
    }

    public void setStage(ProcessingStage stage) {
        this.stage = stage;
        invalidate();
    }

    public void initSectors(int numSectors, int initialSector) {
        this.numSectors = numSectors;
        doneSectors = new boolean[numSectors];
        targetSector = initialSector;
        invalidate();
    }

    public void setNumSectors(int numSectors) {
        // The sectors are rebuilt only when the count really changes, so repeating the same count
        // keeps the done marks.
        if (numSectors != this.numSectors) initSectors(numSectors, targetSector);
    }

    /** Quarter turns of the camera; the sectors are drawn upright, a turned camera shows a marker. */
    public void setRotation(int quarterTurns) {
        // This overloads View.setRotation(float): an int argument only changes what is drawn,
        // while a float argument would rotate the whole view.
        this.quarterTurns = quarterTurns;
        invalidate();
    }

    public void setFaceHoldStill(boolean faceHoldStill) {
        this.faceHoldStill = faceHoldStill;
        invalidate();
    }

    /** A new target marks the one before it as done. */
    public void setTargetSector(int sector) {
        // The old target is marked done only when it is in range and differs from the new one;
        // going from target 2 to 3 marks 2 done, while setting 3 again changes nothing.
        if (targetSector >= 0 && targetSector < doneSectors.length && sector != targetSector) doneSectors[targetSector] = true;
        targetSector = sector;
        invalidate();
    }

    public void resetSectorHint() {
        sectorHint = false;
        invalidate();
    }

    public void showSectorHint() {
        sectorHint = true;
        invalidate();
    }

    public void showHoldStill() {
        holdStill = true;
        invalidate();
    }

    public void hideHoldStill() {
        holdStill = false;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setCurrSector(int sector) {
        currSector = sector;
        invalidate();
    }

    /** Pulses the face's outline: outward to bring it closer, inward to move it away. */
    public boolean startHintAnimation(RectF faceRect, FeedbackMessage message, Animator.AnimatorListener listener) {
        // The rect is in frame coordinates and is mapped with the geometry from the last
        // setFaceRects; a null rect draws no hint, but the pulse and the listener still run.
        hintRect = faceRect == null ? null : toViewRect(this, faceRect, aspectWidth, aspectHeight, frameWidth, frameHeight);
        // Too far grows the outline to 115% and back, too close shrinks it to 85%, and any other
        // message gives a slight 105% pulse.
        float scale = message == FeedbackMessage.eFL_Message_TooFar ? 1.15f : message == FeedbackMessage.eFL_Message_TooClose ? 0.85f : 1.05f;
        // The animation ends back at scale 1, and hintRect stays set afterwards, so the rectangle
        // remains drawn at its normal size.
        ValueAnimator animator = ValueAnimator.ofFloat(1, scale, 1);
        animator.setDuration(600);
        animator.addUpdateListener(a -> {
            hintScale = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.addListener(listener);
        animator.start();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF oval = getOvalRectF();
        Path shade = new Path();
        // Even-odd filling turns the oval inside the full-view rect into a hole, so only the area
        // around the face is shaded.
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        shade.addOval(oval, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getOverlayColor());
        canvas.drawPath(shade, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        // Either hold-still flag turns the outline green.
        paint.setColor(holdStill || faceHoldStill ? GREEN : 0xffffffff);
        canvas.drawOval(oval, paint);
        RectF ring = new RectF(oval);
        // A negative inset grows the sector ring 16 px beyond the oval on each side.
        ring.inset(-16, -16);
        float sweep = numSectors == 0 ? 0 : 360f / numSectors;
        for (int i = 0; i < numSectors; i++) {
            // Done beats target and target beats current; the target turns yellow while the sector
            // hint is shown.
            paint.setColor(doneSectors[i] ? GREEN : i == targetSector ? (sectorHint ? 0xffffca28 : 0xff1e88e5)
                    : i == currSector ? 0xffb0bec5 : 0xff546e7a);
            // Each arc is centered like AnimationSurfaceView's and trimmed by 4° at both ends to
            // leave gaps; with 8 sectors, sector 1 starts at 26.5° and spans 37°.
            canvas.drawArc(ring, i * sweep - sweep / 2 + 4, sweep - 8, false, paint);
        }
        ring.inset(-12, -12);
        paint.setColor(0xff1e88e5);
        // Starts at 12 o'clock; progress runs from 0 to 1 over a full circle, so 0.25 draws a
        // quarter.
        canvas.drawArc(ring, -90, 360 * progress, false, paint);
        // On a quarter or three-quarter turn a dot is drawn just above the top of the progress
        // ring.
        if (quarterTurns % 2 != 0) canvas.drawCircle(oval.centerX(), ring.top - 12, 4, paint);
        if (hintRect != null) {
            RectF hint = new RectF(hintRect);
            // A scale below 1 gives a positive inset and shrinks the box, above 1 grows it; a 200
            // px wide box at 1.15 is inset by -15 on each side, making it 230 px.
            hint.inset(hint.width() * (1 - hintScale) / 2, hint.height() * (1 - hintScale) / 2);
            paint.setColor(0xffffca28);
            canvas.drawRect(hint, paint);
        }
    }
}
