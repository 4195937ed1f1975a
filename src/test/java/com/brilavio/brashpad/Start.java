package com.brilavio.brashpad;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here (mvn test -Dtest=Start): the stand-in gallery server from stubs/, then the
 * activity that the manifest's MAIN/LAUNCHER intent names, run under Robolectric. Once the
 * Painters previews have rendered, what the screen shows is written to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Process server = AppTestSupport.startGalleryServer(app, "stubs/gallery/gallery.txt");
    try {
      Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      Activity activity = Robolectric.buildActivity(
          Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
          .setup().get();
      GridView painters = (GridView) activity.getFragmentManager().findFragmentByTag("painters")
          .getView();
      AppTestSupport.idleUntil(() -> AppTestSupport.previewsShown(painters));
      View screen = activity.getWindow().getDecorView();
      Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
          Bitmap.Config.ARGB_8888);
      screen.draw(new Canvas(shot));
      try (FileOutputStream out = new FileOutputStream("target/start.png")) {
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
    } finally {
      server.destroy();
    }
  }
}
