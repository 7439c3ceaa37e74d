/*
 * The final fields keep the array as passed, with no check. NV21 needs width x height luma bytes
 * plus half that again of chroma, so 640 x 480 takes 460800 bytes.
 */
package qc;

/**
 * One camera frame in NV21 (YUV 4:2:0) layout.
 */
public class ProcessInput {
    private final byte[] frame;
    private final int width;
    private final int height;

    public ProcessInput(byte[] frame, int width, int height) {
        this.frame = frame;
        this.width = width;
        this.height = height;
    }

    public byte[] getFrame() {
        return frame;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
