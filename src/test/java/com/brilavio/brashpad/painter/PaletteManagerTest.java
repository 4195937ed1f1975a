/*
 * Exercises PaletteManager.manipulatePalette on params holding color_1, color_2 and so on: the
 * reorder operations, the random pick from the bundled palettes, and an unknown operation name.
 * The count argument limits each operation to the first n colours, and the tests check that
 * colours past n and other keys keep their values.
 */
package com.brilavio.brashpad.painter;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Color;
import com.brilavio.brashpad.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaletteManagerTest {
  final Context ctx = RuntimeEnvironment.getApplication();
  final PaletteManager pm = new PaletteManager(ctx);

  static List<Integer> colors(WallpaperParams p, int n) {
    List<Integer> c = new ArrayList<>();
    // Absent colours read as -1, which no test value uses.
    for (int i = 1; i <= n; i++) c.add(p.getInt("color_" + i, -1));
    return c;
  }

  @Test
  public void reorderOpsKeepColours() {
    WallpaperParams p = new WallpaperParams("color_1=1,color_2=2,color_3=3,color_4=4,color_5=5");
    assertTrue(pm.manipulatePalette("color_rotate", p, 4));
    // Only the first four move: rotate brings the last to the front, turning [1,2,3,4] into
    // [4,1,2,3], and reverse then gives [3,2,1,4].
    assertEquals(Arrays.asList(4, 1, 2, 3, 5), colors(p, 5));
    assertTrue(pm.manipulatePalette("color_reverse", p, 4));
    assertEquals(Arrays.asList(3, 2, 1, 4, 5), colors(p, 5));
    assertTrue(pm.manipulatePalette("color_shuffle", p, 4));
    List<Integer> c = colors(p, 5);
    // Shuffle order is random, so only the set of values is checked: color_5 stays 5 and the rest
    // sort back to 1 to 4.
    assertEquals(Integer.valueOf(5), c.remove(4));
    c.sort(null);
    assertEquals(Arrays.asList(1, 2, 3, 4), c);
  }

  @Test
  public void randomTakesColoursFromOnePalette() {
    List<List<Integer>> palettes = new ArrayList<>();
    for (String s : ctx.getResources().getStringArray(R.array.palettes)) {
      List<Integer> pal = new ArrayList<>();
      for (String h : s.split(",")) pal.add(Color.parseColor("#" + h));
      palettes.add(pal.subList(0, PaletteManager.COLOR_PER_PALETTE));
    }
    for (int n = 1; n <= 5; n++) {
      for (int run = 0; run < 10; run++) {
        WallpaperParams p = new WallpaperParams("color_6=6");
        assertTrue(pm.manipulatePalette("color_random", p, n));
        assertEquals(6, p.getInt("color_6", 0));
        // n + 1 entries means exactly color_1 to color_n were written besides color_6.
        assertEquals(n + 1, p.toBlob().split(",").length);
        List<Integer> got = colors(p, n);
        assertTrue(got.toString(), palettes.stream().anyMatch(pal -> {
          List<Integer> rest = new ArrayList<>(pal);
          // rest::remove resolves to remove(Object), which returns a boolean; removing each hit
          // stops one palette colour from matching twice.
          return got.stream().allMatch(rest::remove);
        }));
      }
    }
  }

  @Test
  public void unknownOpChangesNothing() {
    WallpaperParams p = new WallpaperParams("color_1=1,color_2=2");
    assertFalse(pm.manipulatePalette("color_bogus", p, 2));
    assertEquals("color_1=1,color_2=2", p.toBlob());
  }
}
