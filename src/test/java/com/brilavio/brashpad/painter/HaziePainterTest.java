/*
 * Renders the hazie painter onto small bitmaps under Robolectric and reads pixels back to check
 * painted properties. Each test builds params from a blob whose missing keys fall back to the
 * painter's default resource string, paints a 60-pixel-wide ARGB bitmap, then inspects it: the
 * lowest HSV value for background tint, exact colours for full coverage, and the dominant channel
 * down one column for palette order. The last test runs isValidParams on the defaults and on
 * edited copies.
 */
package com.brilavio.brashpad.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.brilavio.brashpad.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HaziePainterTest {

  // Flat horizontal rows with gaps between them, opaque and without colour noise.
  private static final String ROWS = "line_type=line,angle=0,space=200,fg_tint=255,"
      + "sat_noise=0,val_noise=0,alpha_noise=0,";
  private final Context ctx = RuntimeEnvironment.getApplication();

  private WallpaperParams defaults() {
    return new WallpaperParams(ctx.getString(R.string.def_painter_params_hazie));
  }

  /**
   * Keys absent from the blob read from the resource defaults, so each test names only the keys it
   * changes.
   */
  private Bitmap paint(String blob, int h) throws InterruptedException {
    WallpaperParams p = new WallpaperParams(blob);
    p.setDefaults(defaults());
    Bitmap b = Bitmap.createBitmap(60, h, Bitmap.Config.ARGB_8888);
    new HaziePainter(ctx).paint(p, b);
    return b;
  }

  private static float minValue(Bitmap b) {
    // Starts at 1, the top of the HSV value range, so it only falls as darker pixels are seen.
    float min = 1;
    float[] hsv = new float[3];
    for (int y = 0; y < b.getHeight(); y++) {
      for (int x = 0; x < b.getWidth(); x++) {
        Color.colorToHSV(b.getPixel(x, y), hsv);
        min = Math.min(min, hsv[2]);
      }
    }
    return min;
  }

  @Test
  public void bgTintCapsBackgroundValueOnly() throws Exception {
    // Red rows, so the darkest pixel is background.
    String rows = ROWS + "palette_size=1,color_2=" + Color.RED + ",";
    // bg_tint acts as a percent cap on the background's HSV value: yellow has value 1 and drops to
    // 0.1 under bg_tint=10, while rgb(51, 0, 51) has value 51/255 = 0.2, under the cap of 1.0 at
    // bg_tint=100, and is not raised.
    assertEquals(0.1f, minValue(paint(rows + "bg_tint=10,color_1=" + Color.YELLOW, 90)), 0.01f);
    assertEquals(0.2f, minValue(paint(rows + "bg_tint=100,color_1=" + Color.rgb(51, 0, 51), 90)),
        0.01f);
  }

  @Test
  public void lineAndWavePaintDifferently() throws Exception {
    assertFalse(paint("line_type=line", 90).sameAs(paint("line_type=wave", 90)));
  }

  @Test
  public void turnedTouchingRowsLeaveNoBackground() throws Exception {
    // The replace must match the exact text in ROWS; if that text changed, the angle and spacing
    // would silently stay at 0 and 200.
    Bitmap b = paint(ROWS.replace("angle=0,space=200", "angle=3,space=100")
        + "palette_size=1,color_1=" + Color.BLACK + ",color_2=" + Color.RED, 90);
    for (int y = 0; y < 90; y++) {
      for (int x = 0; x < 60; x++) {
        assertEquals(x + "," + y, Color.RED, b.getPixel(x, y));
      }
    }
  }

  @Test
  public void rainbowBounceWalksPaletteForwardAndBackAboveAndBelowOrigin() throws Exception {
    int h = 120;
    Bitmap b = paint(ROWS + "color_pattern=rainbow_bounce,palette_size=3,color_1=" + Color.BLACK
        + ",color_2=" + Color.RED + ",color_3=" + Color.GREEN + ",color_4=" + Color.BLUE, h);
    // Palette index of each row down the middle column, by its dominant channel; row 0 lies at
    // two thirds of the height.
    List<Integer> rows = new ArrayList<>();
    int origin = -1, last = -1;
    for (int y = 0; y < h; y++) {
      int c = b.getPixel(30, y);
      // Red, green and blue rows map to palette indices 0, 1 and 2; the black background and mixed
      // edge pixels give -1.
      int k = Color.red(c) > 128 ? 0 : Color.green(c) > 128 ? 1 : Color.blue(c) > 128 ? 2 : -1;
      // A row is recorded once on entering it; because gaps set last to -1, two rows of the same
      // colour split by background still count twice.
      if (k >= 0 && k != last) {
        rows.add(k);
      }
      if (y == h * 2 / 3) {
        origin = rows.size() - 1;
      }
      last = k;
    }
    assertTrue("rows above the origin: " + origin, origin >= 4);
    assertTrue(rows.size() - origin >= 4);
    int[] bounce = {0, 1, 2, 1};
    for (int i = 0; i < rows.size(); i++) {
      // Adding 4 before the second modulo keeps negative offsets in range: row -1 gives (-1 % 4 +
      // 4) % 4 = 3, so the sequence reads 0, 1, 2, 1 in both directions from row 0.
      assertEquals("row " + (i - origin) + " of " + rows, bounce[((i - origin) % 4 + 4) % 4],
          (int) rows.get(i));
    }
  }

  @Test
  public void isValidParamsChecksRangesAndPresence() {
    assertTrue(HaziePainter.isValidParams(defaults()));
    WallpaperParams p = defaults();
    p.putInt("stroke", 251);
    assertFalse(HaziePainter.isValidParams(p));
    p = defaults();
    p.reset("space"); // no defaults, so this removes it
    assertFalse(HaziePainter.isValidParams(p));
  }
}
