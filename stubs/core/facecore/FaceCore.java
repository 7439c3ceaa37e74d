/*
 * load() sets the shared volatile flag that findFaces checks, and unload() clears it. findFaces
 * averages every second pixel of every second row within 8 x 8 cells. It then flood-fills the
 * cells that differ from the border cells' mean by 40 or more, and keeps only regions of at least
 * 6 cells.
 */
package facecore;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the native face-analysis core that the real SDK loads. It is no face detector: it
 * finds the regions of an 8-bit luma plane that stand out from the background (the mean of the
 * border cells) and reports each as a face, so that what the SDK shows and returns follows the
 * frames it is given.
 */
public final class FaceCore {
    private static final int CELL = 8;
    private static final int CONTRAST = 40;
    private static final int MIN_CELLS = 6;
    private static volatile boolean loaded;

    private FaceCore() {
    }

    public static void load() {
        loaded = true;
    }

    /** Returns whether the core was loaded. */
    public static boolean unload() {
        boolean was = loaded;
        loaded = false;
        return was;
    }

    /**
     * Boxes {left, top, right, bottom} of the regions found, largest first.
     *
     * @throws IllegalStateException when the core is not loaded
     */
    public static List<int[]> findFaces(byte[] luma, int width, int height) {
        if (!loaded) throw new IllegalStateException("Face core is not loaded");
        int gw = width / CELL, gh = height / CELL;
        int[] mean = new int[gw * gh];
        long border = 0;
        int borderCells = 0;
        for (int cy = 0; cy < gh; cy++) {
            for (int cx = 0; cx < gw; cx++) {
                int sum = 0;
                for (int y = cy * CELL; y < cy * CELL + CELL; y += 2)
                    for (int x = cx * CELL; x < cx * CELL + CELL; x += 2)
                        sum += luma[y * width + x] & 0xff;
                mean[cy * gw + cx] = sum / (CELL * CELL / 4);
                if (cx == 0 || cy == 0 || cx == gw - 1 || cy == gh - 1) {
                    border += mean[cy * gw + cx];
                    borderCells++;
                }
            }
        }
        int background = borderCells == 0 ? 0 : (int) (border / borderCells);
        boolean[] seen = new boolean[gw * gh];
        List<int[]> faces = new ArrayList<>();
        int[] queue = new int[gw * gh];
        for (int start = 0; start < seen.length; start++) {
            if (seen[start] || Math.abs(mean[start] - background) < CONTRAST) continue;
            int head = 0, tail = 0;
            int[] box = {gw, gh, 0, 0};
            seen[start] = true;
            queue[tail++] = start;
            while (head < tail) {
                int cell = queue[head++], cx = cell % gw, cy = cell / gw;
                box[0] = Math.min(box[0], cx);
                box[1] = Math.min(box[1], cy);
                box[2] = Math.max(box[2], cx + 1);
                box[3] = Math.max(box[3], cy + 1);
                int[] next = {cx > 0 ? cell - 1 : -1, cx < gw - 1 ? cell + 1 : -1, cy > 0 ? cell - gw : -1, cy < gh - 1 ? cell + gw : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && Math.abs(mean[n] - background) >= CONTRAST) {
                        seen[n] = true;
                        queue[tail++] = n;
                    }
                }
            }
            if (tail >= MIN_CELLS) {
                faces.add(new int[]{box[0] * CELL, box[1] * CELL, box[2] * CELL, box[3] * CELL});
            }
        }
        faces.sort((a, b) -> (b[2] - b[0]) * (b[3] - b[1]) - (a[2] - a[0]) * (a[3] - a[1]));
        return faces;
    }
}
