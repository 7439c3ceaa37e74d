/*
 * Writes each NV21 frame it is given into one randomly named file, frames back to back with no
 * header, either on the caller's thread or on one worker thread. encode copies the frame and
 * queues the write, and the stream is opened by the first write. finish marks the encoder done and
 * queues the close and the listener call behind any pending writes, then stops the worker. Width
 * and height keep only the last frame's values, so every frame is expected to share one size.
 */
package bc;

import android.content.Context;

import ac.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records the camera's NV21 frames one after another to a file in dir; width and height tell how
 * to read it back. With queue set, frames are written on a worker thread.
 */
public class VideoEncoder {
    public static final int TYPE_NV21 = 1;

    public interface OnEncodedListener {
        void onEncoded(int type, String path);
    }

    private final Executor executor;
    private final File file;
    private OutputStream out;
    private OnEncodedListener listener;
    private int width;
    private int height;
    private boolean finished;

    public VideoEncoder(Context context, boolean queue, String dir) {
        // With queue false, writes run inline on the caller's thread; with true, a single thread
        // keeps the frames in the order encode was called.
        executor = queue ? Executors.newSingleThreadExecutor() : Runnable::run;
        new File(dir).mkdirs();
        file = new File(dir, UUID.randomUUID() + ".nv21");
    }

    public void setOnEncodedListener(OnEncodedListener listener) {
        this.listener = listener;
    }

    public void encode(byte[] frame, int width, int height) {
        // Frames arriving after finish are dropped without notice.
        if (finished) return;
        this.width = width;
        this.height = height;
        // The write may run after this call returns and the caller may reuse its buffer, so a copy
        // is queued instead.
        byte[] copy = frame.clone();
        executor.execute(() -> {
            try {
                // Opened on the executor thread by the first write, so an encoder that never
                // receives a frame never creates the file.
                if (out == null) out = new BufferedOutputStream(new FileOutputStream(file));
                out.write(copy);
            } catch (IOException e) {
                Logger.error(e);
            }
        });
    }

    /** Closes the file and tells the listener where it is. */
    public void finish() {
        if (finished) return;
        finished = true;
        // Queued after every write already submitted, so the close flushes all frames before the
        // listener learns the path; when queued, the listener runs on the worker thread.
        executor.execute(() -> {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                Logger.error(e);
            }
            if (listener != null) listener.onEncoded(TYPE_NV21, file.getPath());
        });
        // shutdown still runs the queued close, and the finished flag keeps encode from submitting
        // to the stopped executor.
        if (executor instanceof ExecutorService) ((ExecutorService) executor).shutdown();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
