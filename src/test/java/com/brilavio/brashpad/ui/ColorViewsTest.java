/*
 * Drives HVView and SView with synthetic touch events and checks how position maps to hue, value
 * and saturation. Touches inside the margin scale across the inner area, and points outside it
 * clamp to the ends. The listener fires for the DOWN and both MOVEs but not for UP, which the view
 * does not consume.
 */
package com.brilavio.brashpad.ui;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.view.MotionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The 20dp margin is split over both sides: the inner area maps onto the full range.
@RunWith(RobolectricTestRunner.class)
public class ColorViewsTest {
  private final Context ctx = RuntimeEnvironment.getApplication();
  private final float m = 10 * ctx.getResources().getDisplayMetrics().density;

  private static MotionEvent ev(int action, float x, float y) {
    return MotionEvent.obtain(0, 0, action, x, y, 0);
  }

  @Test public void hvTouchScalesAboutCentreAndClamps() {
    HVView v = new HVView(ctx);
    v.layout(0, 0, 400, 200);
    int[] calls = {0};
    v.setOnHVChangeListener(x -> calls[0]++);
    // A quarter across the inner width gives hue 0.25 * 360 = 90; three quarters down gives value
    // 0.25, so value grows upward.
    assertTrue(v.onTouchEvent(ev(ACTION_DOWN, m + 0.25f * (400 - 2 * m), m + 0.75f * (200 - 2 * m))));
    assertEquals(90, v.getH(), 0.01);
    assertEquals(0.25, v.getV(), 1e-4);
    v.onTouchEvent(ev(ACTION_MOVE, -50, 250));
    assertEquals(0, v.getH(), 0);
    assertEquals(0, v.getV(), 0);
    v.onTouchEvent(ev(ACTION_MOVE, 450, -50));
    assertEquals(360, v.getH(), 0);
    assertEquals(1, v.getV(), 0);
    assertEquals(3, calls[0]);
    assertFalse(v.onTouchEvent(ev(ACTION_UP, 200, 100)));
    assertEquals(3, calls[0]);
  }

  @Test public void sTouchScalesAboutCentreAndClamps() {
    SView v = new SView(ctx);
    v.layout(0, 0, 400, 50);
    int[] calls = {0};
    v.setOnSChangeListener(x -> calls[0]++);
    assertTrue(v.onTouchEvent(ev(ACTION_DOWN, m + 0.75f * (400 - 2 * m), 10)));
    assertEquals(0.75, v.getS(), 1e-4);
    // x = 1 and x = 399 fall in the margins and clamp to 0 and 1.
    v.onTouchEvent(ev(ACTION_MOVE, 1, 10));
    assertEquals(0, v.getS(), 0);
    v.onTouchEvent(ev(ACTION_MOVE, 399, 10));
    assertEquals(1, v.getS(), 0);
    assertEquals(3, calls[0]);
    assertFalse(v.onTouchEvent(ev(ACTION_UP, 200, 10)));
    assertEquals(3, calls[0]);
  }
}
