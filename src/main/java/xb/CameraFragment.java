/*
 * Runs one camera through the android.hardware.Camera API for as long as the fragment is resumed:
 * onResume opens it and onPause closes it. open() picks the supported preview size nearest in area
 * to the requested one and starts the preview with this fragment as the callback. It then turns
 * detecting on and reports the permission to the activity. Each preview frame updates the speed
 * and brightness figures and, while detecting, goes to the activity's onFrame. The activity must
 * implement CaptureListener.
 */
package xb;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ac.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The camera preview. It opens the camera given as "cameraID" while resumed and hands each
 * preview frame to the activity (a CaptureListener).
 */
@SuppressWarnings("deprecation")
public class CameraFragment extends Fragment implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private Camera camera;
    private SurfaceHolder holder;
    private int cameraId;
    private int frameWidth;
    private int frameHeight;
    private int orientation;
    private int facing;
    /**
     * Used as the preview size when the camera lists no supported sizes. The setters below change
     * it only for the next open().
     */
    private int requestedWidth = 1280;
    private int requestedHeight = 720;
    private int fps = 30;
    private boolean autoFocus;
    private boolean detecting;
    private float brightness;
    private float speed;
    private long lastFrameTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SurfaceView view = new SurfaceView(requireContext());
        view.getHolder().addCallback(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A negative id from the arguments becomes 0, and a missing one is also 0.
        cameraId = Math.max(0, requireArguments().getInt("cameraID", 0));
        open();
    }

    @Override
    public void onPause() {
        // Releases the camera before the framework pauses, so the next onResume can open it again.
        close();
        super.onPause();
    }

    private void open() {
        // The cast happens outside the try. An activity that does not implement CaptureListener
        // fails here with ClassCastException.
        CaptureListener listener = (CaptureListener) requireActivity();
        try {
            camera = Camera.open(cameraId);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            orientation = info.orientation;
            facing = info.facing;
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = closestSize(parameters.getSupportedPreviewSizes());
            // A null size, which comes from an empty or missing list, falls back to the requested
            // numbers as they are.
            parameters.setPreviewSize(size == null ? requestedWidth : size.width, size == null ? requestedHeight : size.height);
            parameters.setPreviewFrameRate(fps);
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only when it is enabled and the camera lists it; otherwise
            // the camera's own mode stays.
            if (autoFocus && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
            // The size is read back after setParameters. Frame handling, getFrameWidth and the
            // recording all use these values.
            frameWidth = camera.getParameters().getPreviewSize().width;
            frameHeight = camera.getParameters().getPreviewSize().height;
            camera.setPreviewCallback(this);
            // If there is no surface yet, surfaceCreated attaches the display later.
            if (holder != null) camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (RuntimeException | IOException e) {
            Logger.error(e);
            close();
            listener.onCameraPermissionResult(false);
            return;
        }
        // Detecting turns on before the permission report, so the activity has already heard
        // onDetectingChanged(true) when it learns the result.
        setDetecting(true);
        // The permission is checked only after the camera opened and the preview started. A denied
        // permission therefore reports false while the camera runs.
        listener.onCameraPermissionResult(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Picks the size nearest by area, and ties go to the earlier size. For 1280 x 720 (921600),
     * 640 x 480 differs by 614400 and 1920 x 1080 by 1152000, so 640 x 480 wins. A null or empty
     * list gives null.
     */
    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        for (Camera.Size size : sizes == null ? List.<Camera.Size>of() : sizes) {
            if (best == null || Math.abs(size.width * size.height - requestedWidth * requestedHeight)
                    < Math.abs(best.width * best.height - requestedWidth * requestedHeight)) best = size;
        }
        return best;
    }

    private void close() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        setDetecting(false);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        long now = SystemClock.elapsedRealtime();
        // The milliseconds between frames give the rate: frames 33 ms apart give about 30.3. Two
        // frames in the same millisecond leave the rate unchanged.
        if (now > lastFrameTime) speed = 1000f / (now - lastFrameTime);
        lastFrameTime = now;
        long sum = 0;
        int count = Math.min(data.length, frameWidth * frameHeight);
        // Every 64th luma byte is sampled, and the sum is scaled back by 64. A 640 x 480 frame
        // that is all 40 gives 4800 samples and a sum of 192000. Then 192000 x 64 / 307200 = 40,
        // and 40 / 255 is about 0.157.
        for (int i = 0; i < count; i += 64) sum += data[i] & 0xff;
        brightness = count == 0 ? 0 : sum * 64f / count / 255f;
        // Speed and brightness update on every frame; only the hand-off to the activity waits for
        // detecting.
        if (detecting) ((CaptureListener) requireActivity()).onFrame(data);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        try {
            if (camera != null) camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
    }

    public boolean isReady() {
        return camera != null;
    }

    /** Frames reach the activity only while detecting; the activity hears of each change. */
    public void setDetecting(boolean detecting) {
        // Repeated values return early, so the activity hears only real changes.
        if (this.detecting == detecting) return;
        this.detecting = detecting;
        // Because of the instanceof check, a call while the fragment is detached, where
        // getActivity is null, notifies nobody.
        if (getActivity() instanceof CaptureListener) ((CaptureListener) getActivity()).onDetectingChanged(detecting);
    }

    public boolean isCapturing() {
        return camera != null && detecting;
    }

    public void selectCamera(int cameraId) {
        close();
        this.cameraId = cameraId;
        open();
    }

    /** The frame as the detector takes it; null while no camera is open. */
    public ByteBuffer toBuffer(byte[] data) {
        // ByteBuffer.wrap shares the array, so later writes to data show up in the buffer.
        return camera == null || data == null ? null : ByteBuffer.wrap(data);
    }

    /** Width of the upright preview, in frame pixels. */
    public int getPreviewWidth() {
        // At 90 or 270 degrees, width and height swap: a 640 x 480 frame gives a preview 480 wide.
        return orientation % 180 == 0 ? frameWidth : frameHeight;
    }

    public int getPreviewHeight() {
        return orientation % 180 == 0 ? frameHeight : frameWidth;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    /** Degrees the frames must turn clockwise to be upright. */
    public int getOrientation() {
        return orientation;
    }

    public int getCameraFacing() {
        return facing;
    }

    /** Mean luma of the last frame, 0 to 1. */
    public float getBrightness() {
        return brightness;
    }

    /** Frames a second, from the last two frames. */
    public float getSpeed() {
        return speed;
    }

    /**
     * Takes effect at the next open(), from onResume or selectCamera, like the size and fps
     * setters.
     */
    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public void setPreviewSize(int width, int height) {
        requestedWidth = width;
        requestedHeight = height;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }
}
