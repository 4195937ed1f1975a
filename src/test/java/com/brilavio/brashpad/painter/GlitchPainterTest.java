/*
 * Paints GlitchPainter output into 60 by 90 bitmaps from BASE plus test-specific keys over the
 * glitch defaults. BASE sets three noise keys to 0 and fixes the colours. The tests check that the
 * patterns leave no white gaps, how bg_tint acts on the background, that inv_trig is repeatable
 * and differs from pentagon, and what isValidParams rejects. Later keys in a blob override earlier
 * ones, such as color_1 and bg_tint.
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
public class GlitchPainterTest {

  // Red to blue tiles on white, without colour noise.
  private static final String BASE = "sat_noise=0,val_noise=0,alpha_noise=0,bg_tint=100,color_1="
      + Color.WHITE + ",color_2=" + Color.RED + ",color_3=" + Color.BLUE + ",";
  private final Context ctx = RuntimeEnvironment.getApplication();

  private WallpaperParams defaults() {
    return new WallpaperParams(ctx.getString(R.string.def_painter_params_glitch));
  }

  /**
   * Each call uses a new painter and a new bitmap, so nothing is carried between paints.
   */
  private Bitmap paint(String blob) throws InterruptedException {
    WallpaperParams p = new WallpaperParams(blob);
    p.setDefaults(defaults());
    Bitmap b = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
    new GlitchPainter(ctx).paint(p, b);
    return b;
  }

  /**
   * Counts equal pixels. A result of 0 means the bitmaps differ everywhere.
   */
  private static int samePixels(Bitmap a, Bitmap b) {
    int n = 0;
    for (int y = 0; y < 90; y++) {
      for (int x = 0; x < 60; x++) {
        n += a.getPixel(x, y) == b.getPixel(x, y) ? 1 : 0;
      }
    }
    return n;
  }

  @Test
  public void patternsCoverTheCanvas() throws Exception {
    Bitmap white = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
    white.eraseColor(Color.WHITE);
    for (String pattern : new String[] {"pentagon", "voronoi", "inv_trig"}) {
      // With fg_tint 255 on a white background, no pixel may stay white.
      assertEquals(pattern, 0, samePixels(white, paint(BASE + "fg_tint=255,pattern=" + pattern)));
    }
  }

  @Test
  public void bgTintCapsBackgroundValueOnly() throws Exception {
    // Nearly transparent tiles, so the background shows through everywhere.
    String faint = BASE + "fg_tint=10,pattern=pentagon,";
    float[] hsv = new float[3];
    // Nearly transparent tiles let the background show at the centre pixel.
    Color.colorToHSV(paint(faint + "bg_tint=10").getPixel(30, 45), hsv);
    assertTrue("value " + hsv[2], hsv[2] <= 0.15f);
    // This background has value 51/255 = 0.2. The same image at bg_tint 100 and 30 shows that
    // neither tint changes it.
    String dim = faint + "color_1=" + Color.rgb(0, 51, 0) + ",bg_tint=";
    assertTrue(paint(dim + "100").sameAs(paint(dim + "30")));
  }

  @Test
  public void invTrigPaintsTrianglesAloneAndRepeats() throws Exception {
    String opaque = BASE + "fg_tint=255,pattern=";
    Bitmap inv = paint(opaque + "inv_trig");
    // The same parameters must give identical pixels.
    assertTrue(inv.sameAs(paint(opaque + "inv_trig")));
    // No pentagons are drawn over the triangles.
    int same = samePixels(inv, paint(opaque + "pentagon"));
    // Fewer than half of the 5400 pixels, that is 2700, may match pentagon.
    assertTrue("same pixels: " + same, same < 60 * 90 / 2);
  }

  @Test
  public void isValidParamsChecksRangesAndPresence() {
    assertTrue(GlitchPainter.isValidParams(defaults()));
    WallpaperParams p = defaults();
    p.putInt("pos_noise", 96);
    // A pos_noise of 96 is out of range.
    assertFalse(GlitchPainter.isValidParams(p));
    p = defaults();
    p.reset("pattern"); // no defaults, so this removes it
    // A missing pattern also fails validation.
    assertFalse(GlitchPainter.isValidParams(p));
  }
}
