/*
 * Checks Utils helpers under Robolectric. logAdjust and powAdjust must undo each other over 20 to
 * 220 and leave its ends exact. md5Hex must keep a leading zero digit. toResId must resolve a
 * formatted resource name, or throw Resources.NotFoundException when none exists.
 */
package com.brilavio.brashpad;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.Resources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

  @Test
  public void logAndPowAdjustKeepEndsAndInvert() {
    for (float v : new float[] {20, 45, 120, 200, 220}) {
      assertEquals(v, Utils.powAdjust(20, 220, Utils.logAdjust(20, 220, v)), 1e-3);
      assertEquals(v, Utils.logAdjust(20, 220, Utils.powAdjust(20, 220, v)), 1e-3);
    }
    assertEquals(20, Utils.logAdjust(20, 220, 20), 0);
    assertEquals(220, Utils.powAdjust(20, 220, 220), 0);
    // A fixed known value, which pins the scale itself and not only the round trip.
    assertEquals(Math.log10(5.5), Utils.logAdjust(0, 1, 0.5f), 1e-6);
  }

  @Test
  public void md5HexPadsLeadingZero() {
    // The expected digest begins with 0, which a conversion that drops leading zeros would lose.
    assertEquals("02e74f10e0327ad868d138f2b4fdd6f0", Utils.md5Hex("27".getBytes(Utils.UTF8)));
  }

  @Test
  public void toResId() {
    Context ctx = RuntimeEnvironment.getApplication();
    // "zero" fills %s, naming def_painter_params_zero.
    assertEquals(R.string.def_painter_params_zero,
        Utils.toResId(ctx, "def_painter_params_%s", "zero", "string"));
    assertThrows(Resources.NotFoundException.class,
        () -> Utils.toResId(ctx, "def_painter_params_%s", "nope", "string"));
  }
}
