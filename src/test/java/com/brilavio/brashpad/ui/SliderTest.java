/*
 * Sizes a Slider to a 300-pixel track between its 15dp paddings. Checks that touches map linearly
 * onto 0 to max, clamp at the ends, and notify only when the rounded value changes, and that max
 * caps the value.
 */
package com.brilavio.brashpad.ui;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import android.view.MotionEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SliderTest {
  private final Slider s = new Slider(RuntimeEnvironment.getApplication());
  private final float pad = 15 * s.getResources().getDisplayMetrics().density;
  private final int w = Math.round(2 * pad + 300); // track is 300px

  @Before public void size() {
    // Zero specs are UNSPECIFIED, so the slider picks its own height.
    s.measure(0, 0);
    s.layout(0, 0, w, s.getMeasuredHeight());
  }

  private boolean touch(int action, float x) {
    return s.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 5, 0));
  }

  @Test public void touchSetsValueClampsAndNotifiesOnChange() {
    int[] calls = {0};
    s.setOnValueChangeListener(v -> calls[0]++);
    assertTrue(touch(ACTION_DOWN, pad + 75));
    // 75 of 300 pixels is a quarter of the default max of 100.
    assertEquals(25, s.getValue());
    assertTrue(touch(ACTION_MOVE, pad + 76)); // 25.33 rounds to 25: no change
    assertEquals(1, calls[0]);
    touch(ACTION_MOVE, 0);
    assertEquals(0, s.getValue());
    touch(ACTION_MOVE, w);
    assertEquals(100, s.getValue());
    // DOWN and the two clamping moves each changed the value; the 76-pixel move did not.
    assertEquals(3, calls[0]);
    assertFalse(touch(ACTION_UP, pad));
    assertEquals(100, s.getValue());
  }

  @Test public void maxCapsValueAndMustBePositive() {
    s.setValue(500);
    assertEquals(100, s.getValue());
    s.setMax(40);
    assertEquals(40, s.getValue());
    assertThrows(IllegalArgumentException.class, () -> s.setMax(0));
    touch(ACTION_DOWN, pad + 150);
    // Half the track with max 40 gives 20.
    assertEquals(20, s.getValue());
  }
}
