/*
 * Unit tests for WallpaperParams as a key/value store: blob parsing and writing, one level of
 * defaults, reset, and the int and string checks. withDefaults builds a chain of own params,
 * defaults, and the defaults' defaults to show that lookups stop after one level.
 */
package com.brilavio.brashpad.painter;

import static org.junit.Assert.*;

import org.junit.Test;

public class WallpaperParamsTest {

  @Test
  public void blobRoundTrip() {
    WallpaperParams p = new WallpaperParams("b=x=y,a=1,c");
    // Values split at the first '=', entries without '=' are dropped, and toBlob writes keys in
    // sorted order.
    assertEquals("a=1,b=x=y", p.toBlob());
    assertEquals("x=y", p.get("b"));
    assertNull(p.get("c"));
    assertEquals("a=1,b=x=y", new WallpaperParams(p.toBlob()).toBlob());
  }

  static WallpaperParams withDefaults() {
    WallpaperParams grand = new WallpaperParams("a=g,b=g,n=7");
    WallpaperParams def = new WallpaperParams("a=d,m=5");
    def.setDefaults(grand);
    WallpaperParams p = new WallpaperParams("o=own");
    p.setDefaults(def);
    return p;
  }

  @Test
  public void defaultsOneLevelDeep() {
    WallpaperParams p = withDefaults();
    assertEquals("d", p.get("a"));
    assertEquals("own", p.get("o"));
    assertNull(p.get("b"));
    assertEquals(5, p.getInt("m"));
    // n sits only in the grand defaults, so it reads as missing, and getInt without a fallback
    // gives 0.
    assertEquals(0, p.getInt("n"));
  }

  @Test
  public void resetToDefaultOrRemove() {
    WallpaperParams p = withDefaults();
    p.put("a", "x");
    p.put("b", "x");
    p.reset("a");
    p.reset("b"); // only the defaults' defaults have b
    // reset copies def's value into p's own entries, which is why a=d shows in the blob.
    assertEquals("a=d,o=own", p.toBlob());
    WallpaperParams q = new WallpaperParams("a=1");
    q.reset("a");
    assertEquals("", q.toBlob());
  }

  @Test
  public void checkIntRange() {
    WallpaperParams p = withDefaults();
    p.putInt("v", 5);
    assertTrue(p.check("v", 5, 5));
    assertFalse(p.check("v", 6, 9));
    assertFalse(p.check("v", 0, 4));
    assertFalse(p.check("x", 0, 10));
    assertFalse(p.check("m", 0, 10)); // defaults are not checked
    // min - 1 would wrap round to MAX_VALUE: the absent key reads as max + 1.
    assertFalse(p.check("x", Integer.MIN_VALUE, 10));
  }

  @Test
  public void checkStringValues() {
    WallpaperParams p = withDefaults();
    assertTrue(p.check("o", "z", "own"));
    assertFalse(p.check("o", "z", null));
    // A null among the allowed values accepts an absent key.
    assertTrue(p.check("x", "z", null));
    assertFalse(p.check("x", "z"));
    assertFalse(p.check("a", "d")); // defaults are not checked
  }
}
