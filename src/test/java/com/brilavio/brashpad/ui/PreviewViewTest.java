/*
 * Draws PreviewView into an off-screen bitmap of the view's size after giving it a half red, half
 * blue source, and checks where the colour boundary lands. A source wider than the view is scaled
 * to the view height and shifted left; a narrower one is drawn at the view height against the
 * right edge, leaving the left transparent.
 */
package com.brilavio.brashpad.ui;

import static android.graphics.Color.*;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreviewViewTest {
  private final PreviewView v = new PreviewView(RuntimeEnvironment.getApplication(), null);

  // Left half red, right half blue.
  private static Bitmap source(int w, int h) {
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    b.eraseColor(RED);
    Paint p = new Paint();
    p.setColor(BLUE);
    new Canvas(b).drawRect(w / 2f, 0, w, h, p);
    return b;
  }

  private Bitmap draw() {
    Bitmap out = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(out));
    return out;
  }

  @Test public void wideImageScaledToHeightAndShiftedLeft() {
    v.setBitmap(source(200, 100)); // before layout: the size change recomputes
    v.layout(0, 0, 300, 300);
    // 600px wide, shifted by 300 - (200 + 150) = -50: the halves meet at x = 250
    Bitmap out = draw();
    assertEquals(RED, out.getPixel(0, 2));
    // Sampling six pixels either side of the boundary at x = 250 avoids edge rounding.
    assertEquals(RED, out.getPixel(244, 297));
    assertEquals(BLUE, out.getPixel(256, 297));
    assertEquals(BLUE, out.getPixel(299, 2));
  }

  @Test public void narrowImageRightAligned() {
    v.layout(0, 0, 300, 100);
    v.setBitmap(source(100, 100));
    Bitmap out = draw();
    assertEquals(TRANSPARENT, out.getPixel(195, 50));
    // The 100-pixel image spans x = 200 to 300, with its red half up to 250.
    assertEquals(RED, out.getPixel(205, 50));
    assertEquals(BLUE, out.getPixel(295, 50));
  }
}
