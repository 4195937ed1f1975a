/*
 * Lets the user pick hue and value by touching or dragging over a colour field, while saturation
 * is set from outside and shown as opacity. A 100×50 bitmap of fully saturated colours (hue
 * across, value down) is stretched over a white-to-black vertical gradient, with its alpha taken
 * from sValue, so s = 0 shows only the gray for each value. A touch maps the pointer to hValue in
 * [0, 360] and vValue in [0, 1], redraws, then notifies the listener; the setters only store and
 * redraw, without notifying. The gradient shader and target rectangle are set only in
 * onSizeChanged, so they follow the latest size.
 */
package com.brilavio.brashpad.ui;

import android.content.Context;
import android.graphics.Bitmap;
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

/**
 * A view for picking the hue and value parts of a colour.
 */
public class HVView extends View {

  /**
   * Palette resolution; the bitmap is stretched to the view with filtering, so these only set how
   * many hue and value steps are sampled.
   */
  private static final int WHEEL_WIDTH = 100;
  private static final int WHEEL_HEIGHT = 50;
  private Rect viewRect;
  private Paint crosshairPaint, grayscalePaint, palettePaint;
  private float pxInDP;
  private Bitmap palette;
  private Rect paletteRect;
  private OnHVChangeListener onHVChangeListener;
  private float hValue, vValue, sValue;

  public HVView(Context context) {
    super(context);
    init();
  }

  public HVView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    pxInDP = getResources().getDisplayMetrics().density;
    crosshairPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    crosshairPaint.setStyle(Paint.Style.STROKE);
    palettePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    palettePaint.setFilterBitmap(true);
    grayscalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    viewRect = new Rect();
    paletteRect = new Rect(0, 0, WHEEL_WIDTH, WHEEL_HEIGHT);
    palette = Bitmap.createBitmap(WHEEL_WIDTH, WHEEL_HEIGHT,
        Bitmap.Config.ARGB_8888);
    float[] hsv = {0, 1, 0};
    for (int x = 0; x < WHEEL_WIDTH; x++)
      for (int y = 0; y < WHEEL_HEIGHT; y++) {
        // Hue runs from 0 at x = 0 to 356.4 at x = 99; value runs from 1 on the top row down to
        // 0.02 at y = 49; saturation stays 1.
        hsv[0] = x * 360f / WHEEL_WIDTH;
        hsv[2] = 1 - ((float) y / WHEEL_HEIGHT);
        palette.setPixel(x, y, Color.HSVToColor(hsv));
      }
  }

  public void setOnHVChangeListener(OnHVChangeListener l) {
    onHVChangeListener = l;
  }

  public float getS() {
    return sValue;
  }

  public void setS(float v) {
    sValue = v;
    invalidate();
  }

  public float getH() {
    return hValue;
  }

  public void setH(float v) {
    hValue = v;
    invalidate();
  }

  public float getV() {
    return vValue;
  }

  public void setV(float v) {
    vValue = v;
    invalidate();
  }

  @Override
  public boolean onTouchEvent(@NonNull MotionEvent ev) {

    // The factor required to translate the colour based on touch events
    float scaleX = getWidth() / (getWidth() - pxInDP * 20);
    // A 10 dp margin on each side reaches the extremes: width 400 px at density 2 gives scaleX =
    // 400 / 360, so a touch at x = 380 lands on 400 (hue 360) and x = 20 lands on 0; scaleY does
    // the same vertically.
    float scaleY = getHeight() / (getHeight() - pxInDP * 20);

    // Scale the touch coordinates about the centre of the view.
    float px = (ev.getX() - getWidth() / 2f) * scaleX + getWidth() / 2f;
    float py = (ev.getY() - getHeight() / 2f) * scaleY + getHeight() / 2f;

    // Only down and move are consumed; returning true on down is what keeps later move events
    // coming, while up or cancel fall through to false.
    switch (ev.getAction()) {

    case MotionEvent.ACTION_DOWN:
    case MotionEvent.ACTION_MOVE:
      // Clamping pins touches inside the margins to hue 0 or 360 and value 0 or 1; y grows
      // downward, so the top row gives value 1.
      hValue = Math.min(Math.max(px * 360 / getWidth(), 0), 360);
      vValue = Math.min(Math.max(1 - py / getHeight(), 0), 1);
      invalidate();
      if (onHVChangeListener != null) onHVChangeListener.onHVChange(this);
      return true;

    }

    return false;
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldw, int oldh) {
    super.onSizeChanged(width, height, oldw, oldh);

    grayscalePaint.setShader(new LinearGradient(0, 0, 0, height, Color.WHITE, Color.BLACK,
        Shader.TileMode.CLAMP));
    viewRect.right = width;
    viewRect.bottom = height;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Calculate the coordinates for the crosshair
    float px = getWidth() * hValue / 360F, py = (1 - vValue) * getHeight(), pr =
        pxInDP * 15;

    // Saturation becomes palette opacity: 0 leaves the gray gradient, 1 covers it fully, and 0.5
    // gives alpha 128.
    palettePaint.setAlpha(Math.round(sValue * 0xFF));

    canvas.drawRect(viewRect, grayscalePaint);
    canvas.drawBitmap(palette, paletteRect, viewRect, palettePaint);
    crosshairPaint.setStrokeWidth(pxInDP * 2);
    crosshairPaint.setColor(Color.WHITE);
    // Each arm is drawn twice, white at 2 dp then black at 1 dp on top, so the 15 dp crosshair
    // stays visible on light and dark colours.
    canvas.drawLine(px, py - pr, px, py + pr, crosshairPaint);
    canvas.drawLine(px - pr, py, px + pr, py, crosshairPaint);
    crosshairPaint.setStrokeWidth(pxInDP);
    crosshairPaint.setColor(Color.BLACK);
    canvas.drawLine(px, py - pr, px, py + pr, crosshairPaint);
    canvas.drawLine(px - pr, py, px + pr, py, crosshairPaint);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    // getDefaultSize uses the suggested size only under an unspecified height spec, where the
    // height defaults to a quarter of the width (200 px for an 800 px width); exact or at-most
    // specs take the spec size.
    setMeasuredDimension(
        getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
        getDefaultSize(Math.max(getSuggestedMinimumHeight(), width / 4), heightMeasureSpec));
  }

  public interface OnHVChangeListener {
    void onHVChange(HVView view);
  }

}
