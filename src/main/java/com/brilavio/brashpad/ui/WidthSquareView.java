package com.brilavio.brashpad.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView kept square by its width, which reports each size change to its listener.
 */
public class WidthSquareView extends ImageView {

  private OnSizeChangedListener onSizeChangedListener;

  public WidthSquareView(Context context) {
    super(context);
  }

  public WidthSquareView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setOnSizeChangedListener(OnSizeChangedListener l) {
    onSizeChangedListener = l;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The height follows the measured width, whatever the content asks for.
    setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (onSizeChangedListener != null)
      onSizeChangedListener.onSizeChanged(this, w, h, oldw, oldh);
  }
}
