/*
 * Renders one gallery preview bitmap on a background thread and hands it to the UI. The caller
 * sets the public fields, stores this loader in the shared LruCache under adKey as a placeholder,
 * and then calls start(). The worker first tries a PNG cached on disk; otherwise it builds the
 * painter by reflection, paints a fresh bitmap and saves it. It then posts a main-thread task that
 * swaps the placeholder for the bitmap and refreshes the adapter. cancel() interrupts the worker
 * and clears thread, which stops that swap.
 */
package com.brilavio.brashpad.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.LruCache;
import android.widget.BaseAdapter;

import com.badlogic.gdx.math.RandomXS128;
import com.brilavio.brashpad.Utils;
import com.brilavio.brashpad.painter.WallpaperPainter;
import com.brilavio.brashpad.painter.WallpaperParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

public class AdLoader implements Runnable {
    private static final String ADS_DIR = "paintings";

    private Context context;
    private LruCache<String, Object> cache;
    private BaseAdapter dataAdapter;
    private Thread thread;

    /**
     * These fields are read on the worker thread, so they must be set before start(); adKey is the
     * cache key under which the finished bitmap replaces this loader.
     */
    public String painterName;
    public String params;
    public int width;
    public int height;
    public String adKey;

    public AdLoader(Context context, LruCache<String, Object> cache,
            BaseAdapter dataAdapter) {
        this.context = context;
        this.cache = cache;
        this.dataAdapter = dataAdapter;
    }

    /**
     * Minimum priority keeps rendering behind the UI thread, and as a daemon the worker does not
     * hold the process open.
     */
    public void start() {
        thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setDaemon(true);
        thread.start();
    }

    private void runHelper() throws InterruptedException {
        // Check cache for existing file
        final String cacheName = Utils.md5Hex(String.format("%s|%s|%d|%d",
                painterName, params, width, height).getBytes(Utils.UTF8));
        final File cachePath = new File(
                new File(context.getCacheDir(), ADS_DIR), cacheName);
        // decodeFile yields null for a missing or unreadable file, and that is treated as a cache
        // miss.
        Bitmap bitmap = BitmapFactory.decodeFile(cachePath.getAbsolutePath());
        final boolean fileCached = bitmap != null;

        // If cache miss, try regeneration
        if (bitmap == null) {
            WallpaperPainter painter = null;
            try {
                // The name "Foo" resolves to com.brilavio.brashpad.painter.FooPainter, which needs a
                // public constructor taking a Context.
                final Class<?> painterCls = Class
                        .forName(String.format(
                                "com.brilavio.brashpad.painter.%sPainter",
                                painterName));
                painter = (WallpaperPainter) painterCls.getConstructor(
                        Context.class).newInstance(context);
            } catch (InstantiationException | IllegalAccessException
                    | InvocationTargetException | NoSuchMethodException
                    | ClassNotFoundException e) {
            }
            // Defaults come from a string resource located through Utils.toResId with the
            // lower-cased painter name; params given for this painting override them key by key.
            final WallpaperParams defaultParams = new WallpaperParams(
                    context.getString(Utils.toResId(context,
                            "def_painter_params_%s",
                            painterName.toLowerCase(), "string")));
            final WallpaperParams wParams = new WallpaperParams(params);
            wParams.setDefaults(defaultParams);
            bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            painter.paint(wParams, bitmap);
        }

        // Bounce to check for interrupted state
        Thread.sleep(0);

        if (bitmap != null) {
            if (!fileCached) {
                // Write the file to cache to the temp file first
                try {
                    final RandomXS128 rnd = new RandomXS128();
                    // The PNG is written to a uniquely named temp file and then renamed, so
                    // cachePath holds either nothing or a complete image, never a half-written
                    // one.
                    final File tmpPath = new File(cachePath.getParentFile(),
                            "tmp" + rnd.nextLong(Long.MAX_VALUE)
                                    + new Date().getTime());
                    cachePath.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(tmpPath)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
                    }
                    tmpPath.renameTo(cachePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Inject the data into the main thread if the task hasn't
            // been cancelled
            final Bitmap finalBitmap = bitmap;
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // cancel() clears thread, so a loader cancelled after painting does not store
                    // its bitmap. The put itself replaces this loader in the cache, which calls
                    // cancel() on it through the cache's removal callback.
                    if (thread != null)
                        cache.put(adKey, finalBitmap);
                    dataAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void run() {
        try {
            // An interrupt, whether during painting or at the sleep(0) check, removes the
            // placeholder on the main thread so that a later getView starts a new loader for the
            // key.
            runHelper();
        } catch (InterruptedException e) {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cache.remove(adKey);
                }
            });
        }
    }

    /**
     * A second call does nothing because thread is already null.
     */
    public void cancel() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }
}
