/*
 * Paints with ShirinPainter into 60x90 bitmaps and compares whole images: each shape against a
 * flat fill and against every other shape, fallbacks for unknown or missing keys, background
 * coverage, alignment, and the add blend. One painter instance serves all calls, and the
 * comparisons that expect equal bitmaps rely on equal params painting equal pixels. The last test
 * runs isValidParams on the defaults and on edited copies.
 */
package com.brilavio.brashpad.painter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.brilavio.brashpad.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShirinPainterTest {

  private final Context ctx = RuntimeEnvironment.getApplication();
  private final ShirinPainter painter = new ShirinPainter(ctx);

  private WallpaperParams defaults() {
    return new WallpaperParams(ctx.getString(R.string.def_painter_params_shirin));
  }

  private Bitmap paint(String blob) throws InterruptedException {
    WallpaperParams p = new WallpaperParams(blob);
    p.setDefaults(defaults());
    Bitmap b = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
    painter.paint(p, b);
    return b;
  }

  /**
   * Sums red, green and blue over every pixel, ignoring alpha.
   */
  private static long brightness(Bitmap b) {
    long sum = 0;
    for (int y = 0; y < b.getHeight(); y++) {
      for (int x = 0; x < b.getWidth(); x++) {
        int c = b.getPixel(x, y);
        sum += Color.red(c) + Color.green(c) + Color.blue(c);
      }
    }
    return sum;
  }

  @Test
  public void everyShapeDrawsItsOwnPattern() throws Exception {
    List<String> shapes = new ArrayList<>(Arrays.asList("circle", "f-circle", "square",
        "f-square", "trig", "f-trig", "hexagon", "f-hexagon", "hourglass", "f-hourglass", "line",
        "plus", "crossed", "diag-line", "diag-arrow"));
    for (String def : ctx.getResources().getStringArray(R.array.shirin_complex_shapes)) {
      // Each entry's name runs up to its first colon; an entry without one would make substring
      // throw.
      shapes.add(def.substring(0, def.indexOf(':')));
    }
    List<Bitmap> painted = new ArrayList<>();
    for (String shape : shapes) {
      // Large tiles, so that shapes differ in more than a few pixels.
      Bitmap b = paint("shape=" + shape + ",size=120,stroke=40");
      Bitmap flat = b.copy(b.getConfig(), true);
      // A copy filled with the top-left colour; differing from it shows the shape drew something
      // besides one flat colour.
      flat.eraseColor(b.getPixel(0, 0));
      assertFalse(shape, b.sameAs(flat));
      // Each new bitmap is compared with all earlier ones, so every pair of shapes must differ.
      for (int i = 0; i < painted.size(); i++) {
        assertFalse(shape + " = " + shapes.get(i), b.sameAs(painted.get(i)));
      }
      painted.add(b);
    }
  }

  @Test
  public void unknownShapeFallsBackToLine() throws Exception {
    assertTrue(paint("shape=spiral").sameAs(paint("shape=line")));
  }

  @Test
  public void turnedLatticeLeavesNoBackground() throws Exception {
    Bitmap b = paint("shape=f-square,angle=3,space=5,bg_tint=100,color_1=" + Color.WHITE);
    for (int y = 0; y < 90; y++) {
      for (int x = 0; x < 60; x++) {
        // White is color_1, the background colour, so any exactly white pixel is a gap left by the
        // turned lattice.
        assertFalse(x + "," + y, b.getPixel(x, y) == Color.WHITE);
      }
    }
  }

  @Test
  public void crossAndStraightAlignmentsDiffer() throws Exception {
    // One colour, so only the tile positions can differ.
    String one = "palette_size=1,align=";
    assertFalse(paint(one + "cross").sameAs(paint(one + "straight")));
  }

  @Test
  public void addBlendBrightensOverNone() throws Exception {
    Bitmap none = paint("shape=f-circle,blend=none"), add = paint("shape=f-circle,blend=add");
    for (int y = 0; y < 90; y++) {
      for (int x = 0; x < 60; x++) {
        int a = add.getPixel(x, y), n = none.getPixel(x, y);
        // Shifts 0, 8 and 16 read blue, green and red from the ARGB int; alpha is skipped and 2
        // levels of rounding are allowed.
        for (int s = 0; s < 24; s += 8) {
          assertTrue(x + "," + y, (a >> s & 255) >= (n >> s & 255) - 2);
        }
      }
    }
    assertTrue(brightness(add) > brightness(none));
  }

  @Test
  public void missingBlendAndAlignPaintAsNoneAndStraight() throws Exception {
    // These are painted directly, without setDefaults: reset on missing has nothing to fall back
    // to, so blend and align are removed, while given keeps the resource's blend and pins align to
    // straight.
    WallpaperParams missing = defaults(), given = defaults();
    missing.reset("blend");
    missing.reset("align");
    assertTrue(ShirinPainter.isValidParams(missing));
    given.put("align", "straight");
    Bitmap a = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
    Bitmap b = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
    painter.paint(missing, a);
    painter.paint(given, b);
    assertTrue(a.sameAs(b));
  }

  @Test
  public void isValidParamsChecksRangesAndPresence() {
    assertTrue(ShirinPainter.isValidParams(defaults()));
    WallpaperParams p = defaults();
    p.putInt("size", 201);
    assertFalse(ShirinPainter.isValidParams(p));
    p = defaults();
    p.reset("shape"); // no defaults, so this removes it
    assertFalse(ShirinPainter.isValidParams(p));
  }
}
