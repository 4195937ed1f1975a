/*
 * Launches BrashpadActivity from the launcher intent and checks its two pages and its menu. The
 * painters page must list one cell per entry of the painters array, each with a matching badge
 * drawable and a preview equal, pixel for pixel, to that painter's default params painted afresh,
 * with each preview also saved in the cache. The menu test checks that refresh shows only on the
 * gallery page and that credits open CreditsActivity with the raw credits text plus link spans.
 * launch is also used by GalleryFragmentTest.
 */
package com.brilavio.brashpad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilavio.brashpad.AppTestSupport;
import com.brilavio.brashpad.R;
import com.brilavio.brashpad.painter.WallpaperPainter;
import com.brilavio.brashpad.painter.WallpaperParams;

import java.io.File;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrashpadActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /** Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER intent. */
  static BrashpadActivity launch() {
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(BrashpadActivity.class.getName(), launch.getComponent().getClassName());
    // setup drives the activity through create, start and resume to a visible state.
    return Robolectric.buildActivity(BrashpadActivity.class, launch).setup().get();
  }

  static Menu optionsMenu(BrashpadActivity activity) {
    // Reads the options menu from the appcompat Toolbar with the action_bar id.
    return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar))
        .getMenu();
  }

  @Test
  public void paintersPageShowsEachPainterWithBadgeAndDefaultsPreview() throws Exception {
    BrashpadActivity activity = launch();
    GridView grid = (GridView) activity.getFragmentManager().findFragmentByTag("painters")
        .getView();
    AppTestSupport.idleUntil(() -> AppTestSupport.previewsShown(grid));
    String[] names = app.getResources().getStringArray(R.array.painters);
    assertEquals(names.length, grid.getAdapter().getCount());
    // Only laid-out children are checked, which may be fewer than the adapter count.
    for (int i = 0; i < grid.getChildCount(); i++) {
      String name = names[i].toLowerCase();
      ImageView badge = (ImageView) grid.getChildAt(i).findViewById(R.id.painter_badge);
      assertEquals(app.getResources().getIdentifier("badge_" + name, "drawable",
          app.getPackageName()), shadowOf(badge.getDrawable()).getCreatedFromResId());
      Bitmap preview = ((BitmapDrawable) ((ImageView) grid.getChildAt(i)
          .findViewById(R.id.preview)).getDrawable()).getBitmap();
      // The same painter with its defaults paints the same pixels.
      Bitmap expected = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(),
          Bitmap.Config.ARGB_8888);
      // The painter class is found by name, so each array entry must match a class named with that
      // entry plus Painter in the painter package, with a Context constructor.
      WallpaperPainter painter = (WallpaperPainter) Class.forName(
          "com.brilavio.brashpad.painter." + names[i] + "Painter")
          .getConstructor(Context.class).newInstance(app);
      // Resource names use the lower-cased entry, as the badge lookup above does.
      int defaults = app.getResources().getIdentifier("def_painter_params_" + name, "string",
          app.getPackageName());
      painter.paint(new WallpaperParams(app.getString(defaults)), expected);
      assertTrue(names[i], expected.sameAs(preview));
    }
    // Each rendered preview is kept as a PNG in the cache dir.
    assertEquals(grid.getChildCount(), new File(app.getCacheDir(), "paintings").list().length);

    // Clicking the second cell must open the editor for the second painter name.
    grid.performItemClick(grid.getChildAt(1), 1, 1);
    Intent editor = shadowOf(activity).getNextStartedActivity();
    assertEquals(WallpaperActivity.class.getName(), editor.getComponent().getClassName());
    assertEquals(names[1], editor.getStringExtra("painter"));
  }

  @Test
  public void refreshShowsOnlyOnTheGalleryPageAndCreditsOpen() throws Exception {
    BrashpadActivity activity = launch();
    AppTestSupport.idleUntil(() -> optionsMenu(activity).size() > 0);
    assertFalse(optionsMenu(activity).findItem(R.id.refresh).isVisible());
    activity.getSupportActionBar().setSelectedNavigationItem(1);
    // Polls, since the menu may be rebuilt after the page switch.
    AppTestSupport.idleUntil(() -> optionsMenu(activity).findItem(R.id.refresh).isVisible());
    activity.getSupportActionBar().setSelectedNavigationItem(0);
    AppTestSupport.idleUntil(() -> !optionsMenu(activity).findItem(R.id.refresh).isVisible());

    shadowOf(activity).clickMenuItem(R.id.credits);
    Intent credits = shadowOf(activity).getNextStartedActivity();
    TextView text = (TextView) Robolectric.buildActivity(CreditsActivity.class, credits).setup()
        .get().findViewById(R.id.main_text);
    String raw = new Scanner(app.getResources().openRawResource(R.raw.credits), "UTF-8")
        .useDelimiter("\\A").next();
    assertEquals(raw, text.getText().toString());
    // The text must equal the raw file yet carry URL spans, so links are added without changing
    // the words.
    assertTrue(((Spanned) text.getText()).getSpans(0, raw.length(), URLSpan.class).length > 0);
  }
}
