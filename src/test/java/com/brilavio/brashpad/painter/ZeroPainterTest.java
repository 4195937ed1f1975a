/*
 * Paints ZeroPainter with empty params onto a 60x90 bitmap and samples one pixel on the plain red
 * fill and one inside its rectangle, where translucent green is blended over red.
 */
package com.brilavio.brashpad.painter;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZeroPainterTest {

  @Test
  public void paintsRedWithTranslucentGreenRectangle() throws Exception {
    Bitmap b = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
    new ZeroPainter(RuntimeEnvironment.getApplication()).paint(new WallpaperParams(""), b);
    assertEquals(Color.RED, b.getPixel(10, 10));
    int c = b.getPixel(30, 30);
    // Green at alpha 150 over opaque red stays opaque: red 255 * 105 / 255, green 150.
    assertEquals(255, Color.alpha(c));
    // The tolerance of 3 covers rounding in the alpha blend.
    assertEquals(105, Color.red(c), 3);
    assertEquals(150, Color.green(c), 3);
    assertEquals(0, Color.blue(c), 3);
  }
}
