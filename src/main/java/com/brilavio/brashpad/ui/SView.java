/*
 * Lets the user pick saturation by touching or dragging across a horizontal strip that fades from
 * zero to full saturation at the current hue and value, with a vertical line marking sValue. A
 * touch sets sValue in [0, 1], redraws and notifies the listener. setH and setV rebuild the
 * gradient from the current width, and onSizeChanged rebuilds it again once the real width is
 * known.
 */
package com.brilavio.brashpad.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SView extends View {

  private Rect viewRect;
  private Paint crosshairPaint, gradPaint;
  private float pxInDP;
  private OnSChangeListener onSChangeListener;
  private float hValue, vValue, sValue;

  public SView(Context context) {
    super(context);
    init();
  }

  public SView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    pxInDP = getResources().getDisplayMetrics().density;
    crosshairPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    crosshairPaint.setStyle(Paint.Style.STROKE);
    gradPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    viewRect = new Rect();
    viewRect.left = viewRect.top = 0;
  }

  public void setOnSChangeListener(OnSChangeListener l) {
    onSChangeListener = l;
  }

  public float getH() {
    return hValue;
  }

  public void setH(float v) {
    hValue = v;
    updateGrad(getWidth());
    invalidate();
  }

  public float getV() {
    return vValue;
  }

  public void setV(float v) {
    vValue = v;
    updateGrad(getWidth());
    invalidate();
  }

  public float getS() {
    return sValue;
  }

  public void setS(float v) {
    // Saturation only moves the line, so the gradient is left as it is.
    sValue = v;
    invalidate();
  }

  @Override
  public boolean onTouchEvent(@NonNull MotionEvent ev) {

    // The factor required to translate the colour based on touch events
    float scaleX = getWidth() / (getWidth() - pxInDP * 20);

    // Scale the touch coordinate about the centre of the view.
    float px = (ev.getX() - getWidth() / 2f) * scaleX + getWidth() / 2f;

    switch (ev.getAction()) {

    case MotionEvent.ACTION_DOWN:
    case MotionEvent.ACTION_MOVE:
      // A 10 dp margin on each side maps to the ends: width 300 px at density 1.5 gives scaleX =
      // 300 / 270, so a touch at x = 15 becomes 0 and at 285 becomes 300, clamped to s 0 and 1.
      sValue = Math.min(Math.max(px / getWidth(), 0), 1);
      invalidate();
      if (onSChangeListener != null)
        onSChangeListener.onSChange(this);
      return true;

    }

    return false;
  }

  private void updateGrad(int w) {
    // The gradient spans exactly 0 to w, so the mirror tile mode only matters if something is
    // drawn beyond that width.
    gradPaint.setShader(new LinearGradient(0, 0, w, 0,
        Color.HSVToColor(new float[]{hValue, 0, vValue}),
        Color.HSVToColor(new float[]{hValue, 1, vValue}),
        Shader.TileMode.MIRROR));
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {

    super.onSizeChanged(w, h, oldw, oldh);

    updateGrad(w);
    viewRect.right = w;
    viewRect.bottom = h;

  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Calculate the coordinates for the crosshair
    float px = getWidth() * sValue;
    float py = getHeight();

    canvas.drawRect(viewRect, gradPaint);
    crosshairPaint.setStrokeWidth(pxInDP * 2);
    crosshairPaint.setColor(Color.WHITE);
    // A full-height line drawn white at 2 dp, then black at 1 dp, so it shows on any colour.
    canvas.drawLine(px, 0, px, py, crosshairPaint);
    crosshairPaint.setStrokeWidth(pxInDP);
    crosshairPaint.setColor(Color.BLACK);
    canvas.drawLine(px, 0, px, py, crosshairPaint);

  }

  public interface OnSChangeListener {
    void onSChange(SView view);
  }

}
