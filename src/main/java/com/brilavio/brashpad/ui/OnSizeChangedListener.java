package com.brilavio.brashpad.ui;

import android.view.View;

/**
 * Callback for watching a view's size changes from outside; the changed view comes first.
 */
public interface OnSizeChangedListener {

  /**
   * Same as {@link View#onSizeChanged(int, int, int, int)}.
   * 
   * @param view
   *          the view that changed size
   * @param width
   *          the new width
   * @param height
   *          the new height
   * @param oldwidth
   *          the old width
   * @param oldheight
   *          the old height
   * 
   */
  public void onSizeChanged(View view, int width, int height, int oldwidth, int oldheight);

}
