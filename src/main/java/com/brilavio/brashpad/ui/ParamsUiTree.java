/*
 * Parses an indented text description into a tree of Menu and Action nodes under root, which is
 * replaced at the start of each load. Each non-blank line holds leading spaces, a name, an
 * optional [icon] and {desc}, and a colon, followed by name(args) for actions only; lines without
 * that call become menus. Two parallel stacks hold the open indents and the menus they belong to.
 * A deeper indent opens the last added menu, while an equal or shallower one pops back to the
 * matching level. Malformed lines or indents raise LoadFailedException carrying the line number.
 */
package com.brilavio.brashpad.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParamsUiTree {

  /**
   * Groups are 1 indent, 2 name, 3 icon, 4 desc, 5 action and 6 raw args; "  pen[brush]{size}:
   * set(small, big[b])" gives indent 2, name pen, icon brush, desc size, action set and args
   * "small, big[b]". No space is allowed between a name and its brackets, and only spaces count as
   * indent.
   */
  private static final Pattern LINE_PAT = Pattern.compile(
      "^( *)([0-9a-z_]+)(?:\\[\\s*([0-9a-z_]+)\\s*\\])?(?:\\{\\s*([0-9a-z_]+)\\s*\\})?\\s*:"
          + "(?:\\s*([0-9a-z_]+)\\s*\\(([^)]*)\\))?\\s*$",
      Pattern.CASE_INSENSITIVE);
  /**
   * One argument is a token that may also contain * or -, with an optional [icon] and {desc}; the
   * token itself is optional, so an empty or blank argument matches with group 1 null.
   */
  private static final Pattern ARG_PAT = Pattern.compile(
      "^\\s*(?:([0-9a-z_*-]+)(?:\\s*\\[\\s*([0-9a-z_]+)\\s*\\])?(?:\\s*\\{\\s*([0-9a-z_]+)\\s*\\})?)?\\s*$",
      Pattern.CASE_INSENSITIVE);
  public Menu root;

  public void load(BufferedReader sr) {
    try {
      loadHelper(sr);
    } catch (IOException e) {
      throw new LoadFailedException("IOException", e);
    }
  }

  private void loadHelper(BufferedReader sr) throws IOException {
    String line;
    int lineNo = 0;
    MenuItem lastAdded = null;
    Stack<Integer> indents = new Stack<>();
    Stack<Menu> itemStack = new Stack<>();
    root = new Menu();
    root.subs = new ArrayList<>();
    indents.push(0);
    itemStack.push(root);
    while (null != (line = sr.readLine())) {
      ++lineNo;

      // Blank lines still advance lineNo, so error numbers match the file.
      if ("".equals(line.trim()))
        continue;

      Matcher lineMatcher = LINE_PAT.matcher(line);
      if (!lineMatcher.find())
        throw new LoadFailedException("Invalid line format", lineNo);

      // Is it a dir or an action
      MenuItem newItem;
      if (null == lineMatcher.group(5)) {
        Menu newMenu = new Menu();
        newMenu.subs = new ArrayList<>();
        newItem = newMenu;
      } else {
        Action newAction = new Action();
        newAction.args = new ArrayList<>();
        newAction.argIcons = new ArrayList<>();
        newAction.argDescs = new ArrayList<>();
        // The action group matched, so the args group is set as well.
        newAction.action = lineMatcher.group(5);
        // Empty or blank parentheses give an action with no args; otherwise splitting with limit
        // -1 keeps trailing empties, so "a," yields args a and null.
        if (!"".equals(lineMatcher.group(6).trim())) {
          String[] args = lineMatcher.group(6).split(",", -1);
          for (String arg : args) {
            Matcher argMatcher = ARG_PAT.matcher(arg);
            if (!argMatcher.find())
              throw new LoadFailedException("Invalid arg format", lineNo);
            newAction.args.add(argMatcher.group(1));
            // An arg without [icon] uses its own token as icon, the same way item icons default to
            // the name.
            newAction.argIcons.add(null == argMatcher.group(2) ? argMatcher.group(1)
                : argMatcher.group(2));
            newAction.argDescs.add(argMatcher.group(3));
          }
        }
        newItem = newAction;
      }

      // Fill common MenuItem fields
      newItem.name = lineMatcher.group(2);
      newItem.icon =
          null == lineMatcher.group(3) ? lineMatcher.group(2) : lineMatcher.group(3);
      newItem.desc = lineMatcher.group(4);

      // Decide on where new item should be put.
      int indent = lineMatcher.group(1).length();
      // A deeper indent nests under the last added item, which must exist and be a menu; an
      // indented first line finds lastAdded null and fails.
      if (indent > indents.peek()) {
        if (lastAdded == null)
          throw new LoadFailedException("Invalid indent", lineNo);
        if (lastAdded instanceof Action)
          throw new LoadFailedException("Action cannot have subs", lineNo);
        //noinspection ConstantConditions
        indents.push(indent);
        //noinspection ConstantConditions
        itemStack.push((Menu) lastAdded);
      } else {
        // Pops until the top equals this indent: with indents 0, 2, 4, a line at 2 pops 4 and
        // lands in the menu at 2, while a line at 3 pops everything and fails.
        while (!indents.empty() && indents.peek() != indent) {
          indents.pop();
          itemStack.pop();
        }
        if (indents.empty())
          throw new LoadFailedException("Invalid indent", lineNo);
      }

      // If action starts with __ and lastAdded item was a dir, mark this item
      // as a dir action and don't add it to the current level sub items.
      if (newItem instanceof Action && ((Action) newItem).name.startsWith("__")
          && lastAdded instanceof Menu) {
        Action newAction = (Action) newItem;
        newAction.name = newAction.name.substring(2);
        itemStack.peek().action = newAction;
      } else {
        itemStack.peek().subs.add(newItem);
        lastAdded = newItem;
      }
      newItem.parent = itemStack.peek();
    }
  }

  public static class Menu extends MenuItem {

    public ArrayList<MenuItem> subs;
    public Action action;
    public int viewId;

  }

  public static abstract class MenuItem {

    public String name;
    public String icon;
    public String desc;
    public Menu parent;

  }

  public static class Action extends MenuItem {

    // Note that arrays have same size (i.e. argIcons[i] is the icon for args[i])
    public ArrayList<String> args;
    public ArrayList<String> argIcons;
    public ArrayList<String> argDescs;

    public String action;

  }

  public static class LoadFailedException extends RuntimeException {

    private String message;
    private int lineNo;

    public LoadFailedException(String message, Throwable throwable) {
      super(message, throwable);
      this.message = message;
    }

    public LoadFailedException(String message, int lineNo) {
      this.message = message;
      this.lineNo = lineNo;
    }

    /**
     * Appends the line number; for a wrapped IOException, lineNo stays 0.
     */
    @Override
    public String getMessage() {
      return message + " @ line " + lineNo;
    }

    @Override
    public String toString() {
      return getMessage();
    }
  }
}
