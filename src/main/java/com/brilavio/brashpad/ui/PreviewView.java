/*
 * Draws a bitmap scaled to the view's full height with its aspect ratio kept, shifted sideways by
 * an amount derived from the image and view widths. calcSizes recomputes both rectangles on each
 * new bitmap or size change.
 */
package com.brilavio.brashpad.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class PreviewView extends View {

  private Bitmap bitmap;
  private Rect srcRect = new Rect(), dstRect = new Rect();
  private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

  public PreviewView(Context context, AttributeSet attrs) {
    super(context, attrs);
    dstRect.left = 0;
    dstRect.top = 0;
    srcRect.left = 0;
    srcRect.top = 0;
  }

  public void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
    calcSizes();
    invalidate();
  }

  private void calcSizes() {

    if (bitmap != null) {
      srcRect.bottom = bitmap.getHeight();
      srcRect.right = bitmap.getWidth();
      dstRect.bottom = getHeight();
      // Width follows the aspect ratio: a 200×100 bitmap in a 300 px tall view is drawn 600 px
      // wide.
      dstRect.right = Math.round((float) bitmap.getWidth() / bitmap.getHeight() * getHeight());
    }

  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    calcSizes();
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {

    if (bitmap != null) {
      // A 600 px image in a 1000 px view gives destLeft 600 and a 400 px shift, aligning it right;
      // in a 400 px view destLeft is 400, there is no shift, and the right 200 px fall outside.
      float destLeft = Math.min(dstRect.right / 3f + getWidth() / 2f, dstRect.right);
      canvas.translate(getWidth() - destLeft, 0);
      canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
    } else
      canvas.drawColor(0);

  }

}
