/*
 * Tests StackLayout, which shows only its active child. The tests cover which child stays active
 * as views are added, inserted or removed around it, index checks in setActiveChild, and measured
 * height following the active child once the switch animation ends. Children get fixed heights,
 * and the layout is measured at width 200 with unspecified height, so the measured height shows
 * which child's height is used.
 */
package com.brilavio.brashpad.ui.layout;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StackLayoutTest {
  private final StackLayout s = new StackLayout(RuntimeEnvironment.getApplication());

  private View add(int h) {
    View v = new View(s.getContext());
    v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, h));
    s.addView(v);
    return v;
  }

  private int measure() {
    s.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    s.layout(0, 0, 200, s.getMeasuredHeight());
    return s.getMeasuredHeight();
  }

  @Test public void onlyActiveChildVisibleAndInsertOrRemoveBeforeKeepsIt() {
    // The first child added becomes active; inserting c at index 0 moves a to index 1, and a stays
    // active, as it also does when c is removed.
    View a = add(10), b = add(10), c = new View(s.getContext());
    s.addView(c, 0);
    assertSame(a, s.getActiveView());
    assertEquals(1, s.getActiveChild());
    assertEquals(VISIBLE, a.getVisibility());
    assertEquals(GONE, b.getVisibility());
    assertEquals(GONE, c.getVisibility());
    s.removeView(c);
    assertSame(a, s.getActiveView());

    StackLayout empty = new StackLayout(s.getContext());
    empty.addView(c, 0);
    assertSame(c, empty.getActiveView());
  }

  @Test public void setActiveChildShowsNewAndChecksIndex() {
    View a = add(100), b = add(40), c = add(10);
    measure();
    s.setActiveChild(0); // no-op: no animation, so a stays at the top
    measure();
    assertEquals(0, a.getTop());
    s.setActiveChild(1);
    assertEquals(VISIBLE, b.getVisibility());
    assertEquals(GONE, c.getVisibility());
    // With three children, both 3 and -1 throw and leave b active.
    assertThrows(IndexOutOfBoundsException.class, () -> s.setActiveChild(3));
    assertThrows(IndexOutOfBoundsException.class, () -> s.setActiveChild(-1));
    assertSame(b, s.getActiveView());
  }

  @Test public void heightFollowsActiveChildOnceAnimationEnds() {
    View a = add(100);
    add(40);
    assertEquals(100, measure());
    s.setActiveChild(1);
    assertEquals(100, measure()); // animation starts from the old height
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(40, measure());
    assertEquals(GONE, a.getVisibility());
  }

  @Test public void removingActiveChildShowsTheOneInItsPlace() {
    View a = add(10);
    add(10);
    View c = add(10);
    s.setActiveChild(1);
    // Removing the active child at index 1 makes c, now at that index, active; removing c then
    // leaves a active, and after the animation the height is a's 10.
    s.removeViewAt(1);
    assertSame(c, s.getActiveView());
    assertEquals(VISIBLE, c.getVisibility());
    s.removeView(c);
    assertSame(a, s.getActiveView());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(10, measure());
    assertEquals(VISIBLE, a.getVisibility());
  }

  @Test public void removingARangeKeepsTheActiveChildShown() {
    add(10);
    View b = add(10), c = add(10);
    add(10);
    s.setActiveChild(2);
    // Removing one child before the active c keeps c active; removing c together with the child
    // after it makes b, the only child left, active.
    s.removeViews(0, 1);
    assertSame(c, s.getActiveView());
    s.removeViews(1, 2);
    assertSame(b, s.getActiveView());
    assertEquals(VISIBLE, b.getVisibility());
  }
}
