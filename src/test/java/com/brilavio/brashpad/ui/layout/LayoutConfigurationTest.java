/*
 * Checks that LayoutConfiguration reads gravity, orientation, debugDraw and weightDefault from an
 * attribute set, and that it normalises values. A gravity that names only one axis gets the other
 * axis filled in, and an out-of-range orientation or weight falls back to 0.
 */
package com.brilavio.brashpad.ui.layout;

import static android.view.Gravity.*;
import static org.junit.Assert.*;

import com.brilavio.brashpad.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutConfigurationTest {
  /**
   * Builds a Robolectric attribute set with debugDraw always true and the three other values as
   * the given strings.
   */
  private static LayoutConfiguration read(String gravity, String orientation, String weight) {
    return new LayoutConfiguration(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
        .addAttribute(android.R.attr.gravity, gravity)
        .addAttribute(android.R.attr.orientation, orientation)
        .addAttribute(R.attr.debugDraw, "true")
        .addAttribute(R.attr.weightDefault, weight).build());
  }

  @Test public void readsEachAttributeByIndex() {
    LayoutConfiguration c = read("center_vertical", "vertical", "1.5");
    // Only a vertical axis is given, so START fills the horizontal one.
    assertEquals(CENTER_VERTICAL | START, c.getGravity());
    assertEquals(1, c.getOrientation());
    assertTrue(c.isDebugDraw());
    assertEquals(1.5f, c.getWeightDefault(), 0);
  }

  @Test public void normalisesOutOfRangeValues() {
    LayoutConfiguration c = read("center_horizontal", "vertical", "-2");
    assertEquals(CENTER_HORIZONTAL | TOP, c.getGravity());
    c.setOrientation(2); // XML enums give only 0 or 1
    assertEquals(0, c.getOrientation());
    assertEquals(0, c.getWeightDefault(), 0);
  }
}
