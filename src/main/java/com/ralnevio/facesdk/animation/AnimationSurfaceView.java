/*
 * Draws one animated arc over a circle divided into numSectors equal slices, on a transparent
 * SurfaceView that paints through the normal onDraw path. animateSector starts a 0 to 1 sweep for
 * one sector, and the update listener stores each value and redraws. stop cancels the sweep and
 * reset also hides the arc. Nothing is drawn until a nonzero sector count has been set.
 */
package com.ralnevio.facesdk.animation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Sweeps an arc over the sector the face should turn to: yellow while it is sought, green once
 * the face is there.
 */
public class AnimationSurfaceView extends SurfaceView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int numSectors;
    private int sector = -1;
    private boolean found;
    private float sweep;
    private ValueAnimator animator;

    public AnimationSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // SurfaceView skips onDraw by default; this turns it back on.
        setWillNotDraw(false);
        // A transparent surface lets the views beneath show around the arc.
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12);
    }

    public void setNumSectors(int numSectors) {
        this.numSectors = numSectors;
    }

    public void animateSector(int sector, boolean found) {
        // Ignores a negative sector, a missing sector count, or a repeat of the animation already
        // running, so calling this on every frame does not restart the sweep.
        if (sector < 0 || numSectors == 0 || (sector == this.sector && found == this.found && animator != null)) return;
        stop();
        this.sector = sector;
        this.found = found;
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(800);
        // A repeat count of 2 means three sweeps, 2.4 s in all; a found sector sweeps once, in 0.8
        // s.
        animator.setRepeatCount(found ? 0 : 2);
        animator.addUpdateListener(a -> {
            sweep = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void reset() {
        stop();
        sector = -1;
        sweep = 0;
        invalidate();
    }

    public void stop() {
        if (animator != null) animator.cancel();
        animator = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sector < 0 || numSectors == 0) return;
        // With 8 sectors each slice spans 45°, and sector 2 starts at 67.5°; angles run clockwise
        // from 3 o'clock, so sector 0 is centered there.
        float size = 360f / numSectors;
        paint.setColor(found ? 0xff66bb6a : 0xffffca28);
        // The 12 px inset keeps the 12 px stroke inside the view's bounds.
        canvas.drawArc(new RectF(12, 12, getWidth() - 12, getHeight() - 12), sector * size - size / 2, size * sweep, false, paint);
    }
}
