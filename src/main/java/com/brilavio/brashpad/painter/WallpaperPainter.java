package com.brilavio.brashpad.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.NonNull;

/**
 * Base class for creating an algorithmic wallpaper known as painter.
 *
 * Painting runs on a background daemon thread; completion and restarts are
 * handled on the main thread.
 */
public abstract class WallpaperPainter {

    protected PaletteManager paletteManager;
    protected Context context;
    private Thread jobThread;
    private boolean shouldRestart;
    private WallpaperParams pendingParams;
    private OnCompleteListener onCompleteListener;
    private Bitmap pendingBitmap;

    public WallpaperPainter(Context ctx) {
        context = ctx;
    }

    public void setOnCompleteListener(OnCompleteListener l) {
        onCompleteListener = l;
    }

    public void setPaletteManager(PaletteManager paletteManager) {
        this.paletteManager = paletteManager;
    }

    public PaletteManager getPaletteManager() {
        return this.paletteManager;
    }

    /**
     * Applies the given command to the params and returns them.
     */
    public WallpaperParams genParams(String cmd,
                                     @NonNull WallpaperParams p) {
        return p;
    }

    public static boolean isValidParams(WallpaperParams p) {
        return true;
    }

    public static void upgradeParams(WallpaperParams p, int verFrom, int verTo) {
    }

    /**
     * Start the painter. If a job is already running, it is interrupted and
     * restarted with the new params once it finishes.
     */
    public void start(WallpaperParams p, Bitmap b) {
        // Only the latest request is kept. Earlier pending params and bitmaps are replaced, and
        // the restart happens from the completion callback.
        if (jobThread != null) {
            jobThread.interrupt();
            shouldRestart = true;
            pendingParams = new WallpaperParams(p);
            pendingBitmap = b;
        } else {
            startHelper(new WallpaperParams(p), b);
        }
    }

    private void startHelper(final WallpaperParams p, final Bitmap b) {
        jobThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // An interrupt only ends paint early. Completion handling below still runs, so a
                // pending restart still starts.
                try {
                    paint(p, b);
                } catch (InterruptedException e) {
                    // Interrupted by start or stop.
                }

                // The completion work is posted to the main looper, so jobThread and the pending
                // fields are updated there and not on the job thread.
                Handler handler = new Handler(context.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Cleared before the restart check, so startHelper sets a fresh thread.
                        jobThread = null;

                        if (shouldRestart) {
                            shouldRestart = false;
                            startHelper(pendingParams, pendingBitmap);
                        } else {
                            if (onCompleteListener != null)
                                onCompleteListener.onComplete();
                        }
                        // startHelper has already captured these values, so clearing them does not
                        // affect the restarted job.
                        pendingBitmap = null;
                        pendingParams = null;
                    }
                });
            }
        });
        // A daemon thread does not keep the process alive if it is still painting.
        jobThread.setDaemon(true);
        jobThread.start();
    }

    /**
     * Interrupts any running job and drops any pending restart.
     */
    public void stop() {
        if (jobThread != null)
            jobThread.interrupt();
        // Clearing shouldRestart makes the completion callback call onComplete instead of
        // restarting.
        shouldRestart = false;
        pendingBitmap = null;
        pendingParams = null;
    }

    /**
     * Paints the background on the provided bitmap.
     *
     * Runs on the job thread and should stop when interrupted.
     */
    public void paint(WallpaperParams p, Bitmap b) throws InterruptedException {
    }

    public interface OnCompleteListener {

        public void onComplete();
    }
}
