/*
 * Parses small indented menu definitions with ParamsUiTree and checks the resulting tree and the
 * error messages for bad input.
 */
package com.brilavio.brashpad.ui;

import static org.junit.Assert.*;

import com.brilavio.brashpad.ui.ParamsUiTree.*;
import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import org.junit.Test;

public class ParamsUiTreeTest {

  static ParamsUiTree load(String... lines) {
    ParamsUiTree t = new ParamsUiTree();
    // Lines are joined with newlines, so blank strings become blank lines that still count toward
    // line numbers.
    t.load(new BufferedReader(new StringReader(String.join("\n", lines))));
    return t;
  }

  @Test
  public void buildsTree() {
    Menu root = load(
        "main[ic]{d}:",
        "  __go: run(a[ia]{da}, b)",
        "  sub:",
        "    leaf: set(x)",
        "  act: do()",
        "  __z: do()",
        "top:").root;
    assertEquals(2, root.subs.size());
    Menu main = (Menu) root.subs.get(0);
    assertEquals("ic", main.icon);
    assertEquals("d", main.desc);
    // Without brackets, the icon falls back to the name.
    assertEquals("top", root.subs.get(1).icon);
    // __go, the first child, becomes the menu's own action with the __ prefix dropped, and is not
    // among its subs.
    Action go = main.action;
    assertEquals("go", go.name);
    assertEquals("run", go.action);
    assertEquals(Arrays.asList("a", "b"), go.args);
    // Argument icons default to the argument name, and descriptions default to null.
    assertEquals(Arrays.asList("ia", "b"), go.argIcons);
    assertEquals(Arrays.asList("da", null), go.argDescs);
    // __z follows an action, so it stays an ordinary sub
    assertEquals(3, main.subs.size());
    assertEquals("__z", main.subs.get(2).name);
    Menu sub = (Menu) main.subs.get(0);
    assertSame(sub, sub.subs.get(0).parent);
    assertEquals("x", ((Action) sub.subs.get(0)).args.get(0));
    assertTrue(((Action) main.subs.get(1)).args.isEmpty());
  }

  static String error(String... lines) {
    try {
      load(lines);
    } catch (LoadFailedException e) {
      return e.getMessage();
    }
    throw new AssertionError("no LoadFailedException");
  }

  @Test
  public void failuresCarryLineNumber() {
    assertEquals("Invalid line format @ line 3", error("a:", "", "b c:"));
    assertEquals("Invalid arg format @ line 2", error("a:", "b: f(x y)"));
    assertEquals("Action cannot have subs @ line 2", error("a: f()", "  b:"));
    // One space matches neither the top level nor b's two-space level.
    assertEquals("Invalid indent @ line 3", error("a:", "  b:", " c:"));
  }
}
