package com.brilavio.brashpad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared by the start and the tests: the stand-in gallery server and waiting on the main looper. */
public final class AppTestSupport {

  private AppTestSupport() {
  }

  /**
   * Runs stubs/gallery/GalleryServer.java on the port of R.string.config_gallery_url, serving
   * the given file, and returns once it listens.
   */
  public static Process startGalleryServer(Context context, String file) throws Exception {
    int port = new URL(context.getString(R.string.config_gallery_url)).getPort();
    Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "stubs/gallery/GalleryServer.java", String.valueOf(port), file)
        .redirectErrorStream(true).start();
    // Its first line says that it listens.
    new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    return server;
  }

  /** Whether every cell of a Painters or Gallery grid shows its preview. */
  public static boolean previewsShown(GridView grid) {
    for (int i = 0; i < grid.getChildCount(); i++) {
      Drawable preview = ((ImageView) grid.getChildAt(i).findViewById(R.id.preview)).getDrawable();
      // An ImageView given a null bitmap keeps a BitmapDrawable without one.
      if (preview == null || ((BitmapDrawable) preview).getBitmap() == null) {
        return false;
      }
    }
    return grid.getChildCount() > 0;
  }

  /** Runs the main looper, letting its clock move, until done holds or a minute has passed. */
  public static void idleUntil(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 60000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      if (done.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(10);
    }
  }
}
