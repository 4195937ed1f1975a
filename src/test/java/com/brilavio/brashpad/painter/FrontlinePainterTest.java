/*
 * Paints FrontlinePainter modes into small bitmaps and checks sample pixels. Parameters come from
 * a blob over the frontline defaults resource. Other tests cover its generators, mode_linear and
 * color_random, and isValidParams. Gradient pixels are compared with assertNear, while corner and
 * whole-image checks are exact.
 */
package com.brilavio.brashpad.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.brilavio.brashpad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrontlinePainterTest {

  private static final int RED = Color.RED, BLUE = Color.BLUE;
  private final Context ctx = RuntimeEnvironment.getApplication();
  /**
   * JUnit makes a new test instance per method, so each test starts with a fresh painter. Its
   * remembered linear mode carries only within one test.
   */
  private final FrontlinePainter painter = new FrontlinePainter(ctx);

  private WallpaperParams defaults() {
    return new WallpaperParams(ctx.getString(R.string.def_painter_params_frontline));
  }

  /**
   * Keys absent from the blob fall back to the defaults, which missingModePaintsTheDefaultMode
   * relies on.
   */
  private WallpaperParams params(String blob) {
    WallpaperParams p = new WallpaperParams(blob);
    p.setDefaults(defaults());
    return p;
  }

  private Bitmap paint(String blob, int w, int h) throws InterruptedException {
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    painter.paint(params(blob), b);
    return b;
  }

  // Within a few units per channel: shaders may round differently on x86 and Arm.
  static void assertNear(int want, int got) {
    // s takes the shifts 0, 8, 16 and 24, for the blue, green, red and alpha bytes. For example,
    // want ffff0000 against got fcfb0400 differs by 3, 4, 4 and 0, so it passes.
    for (int s = 0; s < 32; s += 8) {
      assertTrue(String.format("want %08x, got %08x", want, got),
          Math.abs((want >>> s & 255) - (got >>> s & 255)) <= 6);
    }
  }

  @Test
  public void plainFillsWithOpaqueColor1() throws Exception {
    // color_1 has alpha 80, yet plain red is expected at two corners and the middle.
    Bitmap b = paint("mode=plain,color_1=" + Color.argb(80, 255, 0, 0) + ",color_2=" + BLUE, 60, 90);
    for (int[] xy : new int[][] {{0, 0}, {30, 45}, {59, 89}}) {
      assertNear(RED, b.getPixel(xy[0], xy[1]));
    }
  }

  @Test
  public void linearModesRunFromColor1ToColor2InTheirDirection() throws Exception {
    // mode, then the pixels at the start and at the end of its direction
    Object[][] cases = {
        {"vert", 30, 0, 30, 89}, {"horiz", 0, 45, 59, 45},
        {"diag", 0, 0, 59, 89}, {"backdiag", 0, 89, 59, 0}};
    // On 60 by 90, vert runs top to bottom at x = 30, and backdiag runs from the bottom left to
    // the top right.
    for (Object[] c : cases) {
      Bitmap b = paint("mode=" + c[0] + ",color_1=" + RED + ",color_2=" + BLUE, 60, 90);
      assertNear(RED, b.getPixel((int) c[1], (int) c[2]));
      assertNear(BLUE, b.getPixel((int) c[3], (int) c[4]));
    }
  }

  @Test
  public void missingModePaintsTheDefaultMode() throws Exception {
    String colors = "color_1=" + RED + ",color_2=" + BLUE;
    // sameAs compares every pixel, so an absent mode must render exactly as the default mode.
    assertTrue(paint(colors, 60, 90).sameAs(
        paint("mode=" + defaults().get("mode") + "," + colors, 60, 90)));
  }

  @Test
  public void radialRunsFromCentreToColor2AtCorners() throws Exception {
    // Odd sides put a pixel centre on the gradient centre.
    Bitmap b = paint("mode=radial,color_1=" + RED + ",color_2=" + BLUE, 61, 91);
    // Pixel (30, 45) of 61 by 91 has its centre at (30.5, 45.5), the exact middle.
    assertNear(RED, b.getPixel(30, 45));
    // The corners must be exactly blue, not merely near it.
    assertEquals(BLUE, b.getPixel(0, 0));
    assertEquals(BLUE, b.getPixel(60, 90));
  }

  @Test
  public void modeLinearKeepsCurrentElseLastElseBackdiag() throws Exception {
    // This fresh painter has no earlier linear mode, so radial yields backdiag.
    assertEquals("backdiag", painter.genParams("mode_linear", params("mode=radial")).get("mode"));
    // Painting horiz records it as the last linear mode, which plain then yields.
    paint("mode=horiz", 6, 9);
    assertEquals("horiz", painter.genParams("mode_linear", params("mode=plain")).get("mode"));
    assertEquals("diag", painter.genParams("mode_linear", params("mode=diag")).get("mode"));
    // The kept mode is remembered as the last linear one.
    assertEquals("diag", painter.genParams("mode_linear", params("mode=full")).get("mode"));
  }

  @Test
  public void colorRandomClampsSaturationAndValue() {
    painter.setPaletteManager(new PaletteManager(ctx));
    float[] hsv = new float[3];
    for (int n = 0; n < 30; n++) {
      // Thirty random draws, each checking colours 1 to 4, with the raw colour string as the
      // failure message.
      WallpaperParams p = painter.genParams("color_random", params("mode=full"));
      for (int i = 1; i <= 4; i++) {
        Color.colorToHSV(p.getInt("color_" + i, Color.WHITE), hsv);
        assertTrue(p.get("color_" + i), hsv[1] >= 0.59f && hsv[2] <= 0.81f);
      }
    }
  }

  @Test
  public void fullModeRunsThroughRenderScriptAcrossSizeChanges() throws Exception {
    // Copying a stale (smaller) or destroyed allocation to the bitmap throws.
    paint("mode=full", 30, 40);
    // The size grows, repeats, then shrinks, so every kind of change is hit.
    paint("mode=full", 60, 90);
    paint("mode=full", 60, 90);
    paint("mode=full", 30, 40);
  }

  @Test
  public void isValidParamsChecksMode() {
    assertTrue(FrontlinePainter.isValidParams(defaults()));
    WallpaperParams p = defaults();
    p.put("mode", "spiral");
    // An unknown mode and a missing mode are both rejected.
    assertFalse(FrontlinePainter.isValidParams(p));
    p.reset("mode"); // no defaults, so this removes it
    assertFalse(FrontlinePainter.isValidParams(p));
  }
}
