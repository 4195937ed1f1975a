/*
 * Paints a wallpaper into a bitmap: a flat background from color_1, then a tiling of filled cells
 * (pentagons, Voronoi cells or triangles, chosen by the pattern key). paint fills the background,
 * builds one ColorGen through makeColorGen and hands it to a single draw method. Each draw method
 * turns cell positions into 0..1 coordinates, adds ip_noise jitter, clamps them and asks the
 * ColorGen for the fill colour. That colour blends color_2 into color_3 by vertical position and
 * then adds random saturation, value and alpha noise. Every random generator is seeded from
 * parameter values or grid sizes, never from the clock, and an InterruptedException from
 * Thread.sleep(0) ends painting early.
 */
package com.brilavio.brashpad.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.support.annotation.NonNull;

import be.ralmetor.simplevoronoi.GraphEdge;
import be.ralmetor.simplevoronoi.Voronoi;

import com.badlogic.gdx.math.RandomXS128;
import com.brilavio.brashpad.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Tessellates the background into polygons which are colour graded according to user preferences,
 * with noise introduced to break the neatness.
 */
public class GlitchPainter extends WallpaperPainter {

  public GlitchPainter(Context ctx) {
    super(ctx);
  }

  /**
   * Bounds for the size key; the draw methods subtract MIN_SIZE, so powAdjust always receives a
   * value from 0 to 280, matching its 0..280 range argument.
   */
  private static final int MIN_SIZE = 20;
  private static final int MAX_SIZE = 300;

  private static final float MAX_RND_HSV_VALUE = 0.5f;

  /**
   * paint divides bg_tint by MAX_BG_TINT, so the background's HSV value is capped somewhere from
   * 0.1 up to 1.
   */
  private static final int MIN_BG_TINT = 10;
  private static final int MAX_BG_TINT = 100;

  /**
   * fg_tint is the highest alpha a cell can get, and MIN_FG_TINT is the lowest alpha that alpha
   * noise can push a cell down to.
   */
  private static final int MIN_FG_TINT = 10;
  private static final int MAX_FG_TINT = 255;

  /**
   * pos_noise is divided by 200, so the largest allowed jitter factor is 95 / 200 = 0.475.
   */
  private static final int MIN_POS_NOISE = 0;
  private static final int MAX_POS_NOISE = 95; // 0.475 * 2 * 100

  private static final int MIN_IP_NOISE = 0;
  private static final int MAX_IP_NOISE = 100;

  private static final int MIN_SAT_NOISE = 0;
  private static final int MAX_SAT_NOISE = 100;

  private static final int MIN_VAL_NOISE = 0;
  private static final int MAX_VAL_NOISE = 100;

  private static final int MIN_ALPHA_NOISE = 0;
  private static final int MAX_ALPHA_NOISE = 100;

  /**
   * All of the checks must pass, and && stops at the first one that fails; the color_1 to color_3
   * keys are not checked here.
   */
  public static boolean isValidParams(WallpaperParams wp) {
    return
        wp.check("fg_tint", MIN_FG_TINT, MAX_FG_TINT) &&
            wp.check("bg_tint", MIN_BG_TINT, MAX_BG_TINT) &&
            wp.check("size", MIN_SIZE, MAX_SIZE) &&
            wp.check("ip_noise", MIN_IP_NOISE, MAX_IP_NOISE) &&
            wp.check("sat_noise", MIN_SAT_NOISE, MAX_SAT_NOISE) &&
            wp.check("val_noise", MIN_VAL_NOISE, MAX_VAL_NOISE) &&
            wp.check("alpha_noise", MIN_ALPHA_NOISE, MAX_ALPHA_NOISE) &&
            wp.check("pos_noise", MIN_POS_NOISE, MAX_POS_NOISE) &&
            wp.check("color_pattern", "vertical") &&
            wp.check("pattern", "pentagon", "voronoi", "inv_trig");
  }

  /**
   * The generator keeps its random state and its hsv buffer across calls, so the colours a cell
   * receives depend on how many gen calls were made before it.
   */
  private ColorGen makeColorGen(WallpaperParams wp) {

    // The result scales a random offset in [-0.5, 0.5) that is added to the HSV value; with
    // valNoise = 1 the value can move by up to ±0.5 before it is clamped.
    float valNoise = Utils.powAdjust(0f, 100f, wp.getInt("val_noise")) / 50;
    float satNoise = Utils.powAdjust(0f, 100f, wp.getInt("sat_noise")) / 50;
    // Unlike the other two noise values, alpha noise is linear: 50 gives 0.5.
    float alphaNoise = wp.getInt("alpha_noise") / (float) MAX_ALPHA_NOISE;

    final int color2 = Utils.opaqifyColor(wp.getInt("color_2"));
    final int color3 = Utils.opaqifyColor(wp.getInt("color_3"));
    final int fgTint = wp.getInt("fg_tint");
    String pattern = wp.get("color_pattern");

    final float[] hsv = new float[3];
    // The seed depends only on the three noise settings, so the same settings give the same noise
    // sequence.
    final RandomXS128 rnd = new RandomXS128(
        (long) (8298453e6f * (valNoise + 1) * (satNoise + 1) * (alphaNoise + 1)));

    // Every color pattern uses the gradient below.
    switch (pattern) {
      case "vertical":
      default:
        break;
    }

    // Fades from color_2 at the top into color_3 at the bottom of the screen.
    return new ColorGen() {
      @Override
      public int gen(float x, float y, int hI, int vI) {
        // Smoothstep eases the blend at both ends while keeping 0 and 1 fixed: y = 0.25 becomes
        // 0.0625 * 2.5 = 0.15625, and y = 0.5 stays 0.5.
        y = y * y * (3 - 2 * y);
        int r = Math.round(Color.red(color2) * (1 - y) + Color.red(color3) * y);
        int g = Math.round(Color.green(color2) * (1 - y) + Color.green(color3) * y);
        int b = Math.round(Color.blue(color2) * (1 - y) + Color.blue(color3) * y);
        int c = Color.rgb(r, g, b);
        Color.colorToHSV(c, hsv);
        // Saturation and value are each clamped back into 0..1 after their noise is added, so
        // heavy noise saturates at the limits instead of wrapping.
        hsv[1] = Math.min(Math.max(hsv[1] + (rnd.nextFloat() - 0.5f) * satNoise, 0), 1);
        hsv[2] = Math.min(Math.max(hsv[2] + (rnd.nextFloat() - 0.5f) * valNoise, 0), 1);
        // alpha is the width of the alpha spread; alpha noise only ever lowers the opacity below
        // fgTint.
        float alpha = alphaNoise * (fgTint - MIN_FG_TINT);
        // With fgTint = 200 and alphaNoise = 0.5, alpha = 0.5 * 190 = 95 and a falls between
        // round(152.5 - 47.5) = 105 and just under 200, which centres it at fgTint - alpha / 2.
        int a = Math.round(fgTint - alpha / 2 + alpha * (rnd.nextFloat() - 0.5f));
        // The clamp keeps the alpha between MIN_FG_TINT and fgTint even if rounding steps past
        // either end.
        int ca = Math.min(Math.max(a, MIN_FG_TINT), fgTint);
        // hI and vI are never read, so callers that pass 0, 0 lose nothing.
        return Color.HSVToColor(ca, hsv);
      }
    };
  }

  @Override
  public WallpaperParams genParams(@NonNull String op, @NonNull WallpaperParams p) {
    // The two reset ops return the matching keys to their defaults and leave the palette alone;
    // any other op goes to paletteManager with 3 as its last argument, and this painter reads
    // three colour keys, color_1 to color_3.
    switch (op) {
      case "reset_tints":
        p.reset("bg_tint");
        p.reset("fg_tint");
        break;
      case "reset_settings":
        p.reset("size");
        p.reset("ip_noise");
        p.reset("pos_noise");
        p.reset("sat_noise");
        p.reset("val_noise");
        p.reset("alpha_noise");
        break;
      default:
        paletteManager.manipulatePalette(op, p, 3);
        break;
    }
    // The same object that came in is changed in place and returned.
    return p;
  }

  @Override
  public void paint(WallpaperParams wp, Bitmap target) throws InterruptedException {

    Canvas c = new Canvas(target);
    int bgTint = wp.getInt("bg_tint");

    // The generator is built before any drawing so its seed and state are the same for every
    // pattern.
    ColorGen colorGen = makeColorGen(wp);

    // Background from color_1, its value capped by bg_tint
    float[] hsv = new float[3];
    // A missing color_1 falls back to 0 through the two-argument getInt.
    Color.colorToHSV(wp.getInt("color_1", 0), hsv);
    // Only brightness is capped: with bg_tint = 50 a colour with value 0.8 becomes 0.5, while hue
    // and saturation are kept.
    hsv[2] = Math.min(hsv[2], bgTint / (float) MAX_BG_TINT);
    c.drawColor(Color.HSVToColor(hsv));

    String pattern = wp.get("pattern");
    // Any pattern other than voronoi or inv_trig, including an unexpected one, falls through to
    // the pentagon tiling.
    switch (pattern) {
      case "voronoi":
        drawVoronoi(wp, c, colorGen);
        break;
      case "inv_trig":
        drawInvTrig(wp, c, colorGen);
        break;
      default:
        drawPentagon(wp, c, colorGen);
        break;
    }
  }

  private void drawInvTrig(WallpaperParams wp, Canvas canvas, ColorGen colorGen)
      throws InterruptedException {

    // Same scaling as valNoise in makeColorGen; it sets how far each triangle's colour coordinates
    // may jump, by up to ±ipNoise / 2.
    float ipNoise = Utils.powAdjust(0, 100, wp.getInt("ip_noise")) / 50;
    float size = Utils.powAdjust(0, 280, wp.getInt("size") - MIN_SIZE);
    // The same cell size as drawPentagon: the side of a triangle.
    size = (0.0016806723f * size + 0.029411765f) * canvas.getHeight();
    float w = size;
    // Rows of equilateral triangles are side * sqrt(3) / 2 high.
    float h = size * 0.8660254f;

    // The largest allowed pos_noise, 95, gives 0.475, so a corner moves by less than a quarter of
    // a cell and the triangles do not fold over.
    float posNoise = wp.getInt("pos_noise") / 200f;

    // A spare row and column of corners on each side keep the jittered edges off the canvas.
    int nw = Math.round(canvas.getWidth() / w) + 3, nh = Math.round(canvas.getHeight() / h) + 3;

    RandomXS128 ipRnd = new RandomXS128(wp.getInt("ip_noise"));
    // The layout seed depends on the grid size, so changing size reshuffles the jitter, while
    // ipRnd, seeded from ip_noise alone, drives only the colour jitter.
    RandomXS128 rnd = new RandomXS128(nw * nh * 2);
    // Corner i of row j sits at ((i - 1) * w, (j - 1) * h), odd rows shifted by half a cell, and
    // moves by up to ±posNoise / 2 of a cell on each axis.
    int stride = nw + 1;
    // Rows 0..nh of corners, nw + 1 per row, stored row-major so corner (i, j) is at j * stride +
    // i.
    float[] cx = new float[stride * (nh + 1)], cy = new float[stride * (nh + 1)];
    for (int j = 0; j <= nh; ++j) {
      for (int i = 0; i <= nw; ++i) {
        // The - 1 puts corner 0 one cell to the left of the canvas edge, which, together with the
        // extra columns, keeps the jittered grid covering the whole width.
        cx[j * stride + i] = (i - 1 + (j & 1) / 2f + (rnd.nextFloat() - 0.5f) * posNoise) * w;
        cy[j * stride + i] = (j - 1 + (rnd.nextFloat() - 0.5f) * posNoise) * h;
      }
    }

    Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    Path path = new Path();
    int[] corners = new int[3];

    // Each strip j lies between corner rows j and j + 1 and holds 2 * nw triangles.
    for (int j = 0; j < nh; ++j) {
      // Thread.sleep(0) lets an interrupt stop painting between rows.
      Thread.sleep(0);
      // s is 1 when the top row of the strip is the shifted one.
      int s = j & 1, top = j * stride, bottom = top + stride;
      for (int i = 0; i < nw; ++i) {
        for (int up = 0; up < 2; ++up) {
          // Down-pointing: two top corners and the bottom one between them; up-pointing: two
          // bottom corners and the top one between them.
          if (up == 0) {
            corners[0] = top + i;
            corners[1] = top + i + 1;
            // With s = 0 the bottom row is shifted right by half a cell, so bottom corner i lies
            // midway between top corners i and i + 1; with s = 1 the top row is the shifted one,
            // so corner i + 1 lies between them.
            corners[2] = bottom + i + s;
          } else {
            corners[0] = bottom + i;
            corners[1] = bottom + i + 1;
            // The largest index reached here is top + nw, which is still inside the stride of nw +
            // 1.
            corners[2] = top + i + 1 - s;
          }
          path.reset();
          path.moveTo(cx[corners[0]], cy[corners[0]]);
          path.lineTo(cx[corners[1]], cy[corners[1]]);
          path.lineTo(cx[corners[2]], cy[corners[2]]);
          path.close();
          // Coloured at the triangle's centre on the 0..1 gradient, jittered like drawPentagon.
          float mx = (cx[corners[0]] + cx[corners[1]] + cx[corners[2]]) / 3f;
          float my = (cy[corners[0]] + cy[corners[1]] + cy[corners[2]]) / 3f;
          // Pixel position divided by the canvas size gives 0..1 gradient coordinates; corners in
          // the margin may fall outside, so both axes are clamped.
          paint.setColor(colorGen.gen(
              Math.min(Math.max(mx / canvas.getWidth() + (ipRnd.nextFloat() - 0.5f) * ipNoise, 0), 1),
              Math.min(Math.max(my / canvas.getHeight() + (ipRnd.nextFloat() - 0.5f) * ipNoise, 0), 1),
              0, 0));
          canvas.drawPath(path, paint);
        }
      }
    }
  }

  private void drawPentagon(WallpaperParams wp, Canvas c, ColorGen cg) throws InterruptedException {
    
    // Same scaling as in drawInvTrig, used for colour coordinate jitter.
    float ipNoise = Utils.powAdjust(0, 100, wp.getInt("ip_noise")) / 50;
    float size = Utils.powAdjust(0, 280, wp.getInt("size") - MIN_SIZE);
    size = (0.0016806723f * size + 0.029411765f) * c.getHeight();
    float w = size;
    // The cell height is a fixed multiple of the width, rounded to whole pixels.
    float h = Math.round(Utils.powAdjust(50, 800, 388) / 200 * w);

    float posNoise = wp.getInt("pos_noise") / 200f;

    // Two extra cells on each side: the loops skip the outer ring so that neighbour lookups at x ±
    // 1 and y ± 1 stay in bounds, and the translate below shifts the rest over the edges.
    int nw = Math.round(c.getWidth() / w) + 4, nh = Math.round(c.getHeight() / h) + 4;

    RandomXS128 ipRnd = new RandomXS128(wp.getInt("ip_noise"));
    RandomXS128 rnd = new RandomXS128(nw * nh * 2);
    // Two hooks per cell, at y * nw * 2 + x * 2 and + 1, are fractions of the cell that place its
    // two inner points along one axis.
    float[] hooks = new float[nw * nh * 2];
    for (int y = 0; y < nw * nh * 2; y += 2) {
      // Even at the largest pos_noise, 0.475, the first hook stays within 0.25 ± 0.2375 and the
      // second within 0.75 ± 0.2375, so they never cross 0.5 or each other.
      hooks[y] = 0.25f + (rnd.nextFloat() - 0.5f) * posNoise;
      hooks[y + 1] = 0.75f + (rnd.nextFloat() - 0.5f) * posNoise;
    }

    Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    // Point buffers are allocated once and overwritten for every cell: tp and tl each hold one
    // pentagon, and tt0 holds the two lines being intersected.
    PointF tp[] = new PointF[5], tl[] = new PointF[5], tt0[] = new PointF[4];
    for (int i = 0; i < 5; tp[i++] = new PointF()) ;
    for (int i = 0; i < 5; tl[i++] = new PointF()) ;
    for (int i = 0; i < 4; tt0[i++] = new PointF()) ;
    Path path = new Path();

    // Moves cell 1, the first one drawn, to start half a cell left of and above the canvas, so
    // jittered edges still cover the corners.
    c.translate(-w * 1.5f, -h * 1.5f);

    // x and y start at 1 and stop at nw - 2 and nh - 2 because each cell reads hooks from all four
    // neighbours.
    for (int x = 1; x < nw - 1; ++x) {
      Thread.sleep(0);
      for (int y = 1; y < nh - 1; ++y) {

        // Vertices off the grid are intersections of the line through tt0[0] and tt0[1]
        // with the line through tt0[2] and tt0[3].
        switch ((x & 1) ^ (y & 1)) {
          // Even checkerboard cells place their two hook points side by side on the cell's
          // horizontal midline, and the pentagon corners come from the hooks of the cells above,
          // left, right and below.
          case 0:
            // Example: hooks 0.25 and 0.75 with w = 100 in cell x = 2 put tp[0] at 225 and tp[1]
            // at 275.
            tp[0].x = x * w + hooks[y * nw * 2 + x * 2] * w;
            tp[1].x = x * w + hooks[y * nw * 2 + x * 2 + 1] * w;
            tp[0].y = tp[1].y = y * h + h / 2f;

            // tp[3] sits on the cell's vertical centre line at the height given by the second hook
            // of the cell above.
            tp[3].x = x * w + w / 2f;
            tp[3].y = (y - 1) * h + hooks[(y - 1) * nw * 2 + x * 2 + 1] * h;

            tt0[0].x = tp[3].x;
            tt0[0].y = tp[3].y;
            tt0[1].x = (x + 1) * w + w / 2f;
            tt0[1].y = y * h + hooks[y * nw * 2 + (x + 1) * 2] * h;
            tt0[2].x = tp[1].x;
            tt0[2].y = tp[1].y;
            tt0[3].x = (x + 1) * w + hooks[(y - 1) * nw * 2 + (x + 1) * 2] * w;
            tt0[3].y = (y - 1) * h + h / 2f;
            // Determinant form of the intersection of two infinite lines, so the vertex is where
            // the extended edges meet, not a point between the given ones.
            tp[2].x = ((tt0[0].x * tt0[1].y - tt0[0].y * tt0[1].x) * (tt0[2].x - tt0[3].x) -
                (tt0[0].x - tt0[1].x) * (tt0[2].x * tt0[3].y - tt0[2].y * tt0[3].x)) /
                ((tt0[0].x - tt0[1].x) * (tt0[2].y - tt0[3].y) -
                    (tt0[0].y - tt0[1].y) * (tt0[2].x - tt0[3].x));
            tp[2].y = ((tt0[0].x * tt0[1].y - tt0[0].y * tt0[1].x) * (tt0[2].y - tt0[3].y) -
                (tt0[0].y - tt0[1].y) * (tt0[2].x * tt0[3].y - tt0[2].y * tt0[3].x)) /
                ((tt0[0].x - tt0[1].x) * (tt0[2].y - tt0[3].y) -
                    (tt0[0].y - tt0[1].y) * (tt0[2].x - tt0[3].x));

            // tt0 is overwritten only after tp[2] has been computed from it; each intersection
            // reads exactly the four points set just before it, so these steps cannot be
            // reordered.
            tt0[0].x = (x - 1) * w + hooks[(y - 1) * nw * 2 + (x - 1) * 2 + 1] * w;
            tt0[0].y = (y - 1) * h + h / 2f;
            tt0[1].x = tp[0].x;
            tt0[1].y = tp[0].y;
            tt0[2].x = (x - 1) * w + w / 2;
            tt0[2].y = y * h + hooks[y * nw * 2 + (x - 1) * 2] * h;
            tt0[3].x = tp[3].x;
            tt0[3].y = tp[3].y;
            tp[4].x = ((tt0[0].x * tt0[1].y - tt0[0].y * tt0[1].x) * (tt0[2].x - tt0[3].x) -
                (tt0[0].x - tt0[1].x) * (tt0[2].x * tt0[3].y - tt0[2].y * tt0[3].x)) /
                ((tt0[0].x - tt0[1].x) * (tt0[2].y - tt0[3].y) -
                    (tt0[0].y - tt0[1].y) * (tt0[2].x - tt0[3].x));
            tp[4].y = ((tt0[0].x * tt0[1].y - tt0[0].y * tt0[1].x) * (tt0[2].y - tt0[3].y) -
                (tt0[0].y - tt0[1].y) * (tt0[2].x * tt0[3].y - tt0[2].y * tt0[3].x)) /
                ((tt0[0].x - tt0[1].x) * (tt0[2].y - tt0[3].y) -
                    (tt0[0].y - tt0[1].y) * (tt0[2].x - tt0[3].x));

            // The second pentagon shares the edge tp[0]–tp[4] with the first, so the two fit
            // together without a gap.
            tl[0].x = tp[0].x;
            tl[0].y = tp[0].y;
            tl[1].x = tp[4].x;
            tl[1].y = tp[4].y;
            // tl[2] copies tt0[2] before the next block overwrites tt0.
            tl[2].x = tt0[2].x;
            tl[2].y = tt0[2].y;
            tl[3].x = tt0[2].x;
            // tl[3] lies on the same vertical line as tl[2], at the height of the second hook of
            // the cell to the left.
            tl[3].y = y * h + hooks[y * nw * 2 + (x - 1) * 2 + 1] * h;

            // tl[4] is where the line from tl[3] to the lower cell's first hook point meets the
            // line from tl[0] to a point on the lower-left cell's midline.
            tt0[0].x = tl[3].x;
            tt0[0].y = tl[3].y;
            tt0[1].x = x * w + w / 2;
            tt0[1].y = (y + 1) * h + hooks[(y + 1) * nw * 2 + x * 2] * h;
            tt0[2].x = (x - 1) * w + hooks[(y + 1) * nw * 2 + (x - 1) * 2 + 1] * w;
            tt0[2].y = (y + 1) * h + h / 2f;
            tt0[3].x = tl[0].x;
            tt0[3].y = tl[0].y;
            tl[4].x = ((tt0[0].x * tt0[1].y - tt0[0].y * tt0[1].x) * (tt0[2].x - tt0[3].x) -
                (tt0[0].x - tt0[1].x) * (tt0[2].x * tt0[3].y - tt0[2].y * tt0[3].x)) /
                ((tt0[0].x - tt0[1].x) * (tt0[2].y - tt0[3].y) -
                    (tt0[0].y - tt0[1].y) * (tt0[2].x - tt0[3].x));
            tl[4].y = ((tt0[0].x * tt0[1].y - tt0[0].y * tt0[1].x) * (tt0[2].y - tt0[3].y) -
                (tt0[0].y - tt0[1].y) * (tt0[2].x * tt0[3].y - tt0[2].y * tt0[3].x)) /
                ((tt0[0].x - tt0[1].x) * (tt0[2].y - tt0[3].y) -
                    (tt0[0].y - tt0[1].y) * (tt0[2].x - tt0[3].x));
            break;
          // Odd cells use the transposed layout: their hooks run down the vertical centre line,
          // and the hook points of the cell above lie on its horizontal midline.
          case 1:
            tp[0].x = x * w + w / 2f;
            tp[0].y = y * h + hooks[y * nw * 2 + x * 2] * h;

            // tp[2] takes the second hook and tp[3] the first, so the pentagon is traced in the
            // same direction as in the even case.
            tp[2].x = x * w + hooks[(y - 1) * nw * 2 + x * 2 + 1] * w;
            tp[3].x = x * w + hooks[(y - 1) * nw * 2 + x * 2] * w;
            tp[2].y = tp[3].y = (y - 1) * h + h / 2f;

            tt0[0].x = tp[2].x;
            tt0[0].y = tp[2].y;
            tt0[1].x = (x + 1) * w + hooks[y * nw * 2 + (x + 1) * 2] * w;
            tt0[1].y = y * h + h / 2f;
            tt0[2].x = tp[0].x;
            tt0[2].y = tp[0].y;
            tt0[3].x = (x + 1) * w + w / 2f;
            tt0[3].y = (y - 1) * h + hooks[(y - 1) * nw * 2 + (x + 1) * 2 + 1] * h;
            // Same line intersection as the even case, giving the right-hand corner tp[1].
            tp[1].x = ((tt0[0].x * tt0[1].y - tt0[0].y * tt0[1].x) * (tt0[2].x - tt0[3].x) -
                (tt0[0].x - tt0[1].x) * (tt0[2].x * tt0[3].y - tt0[2].y * tt0[3].x)) /
                ((tt0[0].x - tt0[1].x) * (tt0[2].y - tt0[3].y) -
                    (tt0[0].y - tt0[1].y) * (tt0[2].x - tt0[3].x));
            tp[1].y = ((tt0[0].x * tt0[1].y - tt0[0].y * tt0[1].x) * (tt0[2].y - tt0[3].y) -
                (tt0[0].y - tt0[1].y) * (tt0[2].x * tt0[3].y - tt0[2].y * tt0[3].x)) /
                ((tt0[0].x - tt0[1].x) * (tt0[2].y - tt0[3].y) -
                    (tt0[0].y - tt0[1].y) * (tt0[2].x - tt0[3].x));

            // Same line intersection as before: the cell above-left and the cell to the left give
            // the left-hand corner tp[4].
            tt0[0].x = (x - 1) * w + w / 2;
            tt0[0].y = (y - 1) * h + hooks[(y - 1) * nw * 2 + (x - 1) * 2 + 1] * h;
            tt0[1].x = tp[0].x;
            tt0[1].y = tp[0].y;
            tt0[2].x = (x - 1) * w + hooks[y * nw * 2 + (x - 1) * 2 + 1] * w;
            tt0[2].y = y * h + h / 2f;
            tt0[3].x = tp[3].x;
            tt0[3].y = tp[3].y;
            tp[4].x = ((tt0[0].x * tt0[1].y - tt0[0].y * tt0[1].x) * (tt0[2].x - tt0[3].x) -
                (tt0[0].x - tt0[1].x) * (tt0[2].x * tt0[3].y - tt0[2].y * tt0[3].x)) /
                ((tt0[0].x - tt0[1].x) * (tt0[2].y - tt0[3].y) -
                    (tt0[0].y - tt0[1].y) * (tt0[2].x - tt0[3].x));
            tp[4].y = ((tt0[0].x * tt0[1].y - tt0[0].y * tt0[1].x) * (tt0[2].y - tt0[3].y) -
                (tt0[0].y - tt0[1].y) * (tt0[2].x * tt0[3].y - tt0[2].y * tt0[3].x)) /
                ((tt0[0].x - tt0[1].x) * (tt0[2].y - tt0[3].y) -
                    (tt0[0].y - tt0[1].y) * (tt0[2].x - tt0[3].x));

            // tl[0] and tl[1] again copy tp[0] and tp[4], so the shared edge is identical in both
            // pentagons.
            tl[0].x = tp[0].x;
            tl[0].y = tp[0].y;
            tl[1].x = tp[4].x;
            tl[1].y = tp[4].y;
            tl[2].x = tt0[2].x;
            tl[2].y = tt0[2].y;
            // tl[4] is the cell's own second hook on its vertical centre line.
            tl[4].x = x * w + w / 2;
            tl[4].y = y * h + hooks[y * nw * 2 + x * 2 + 1] * h;

            // tl[2] was copied from tt0[2] above and is read back here before tt0 is reused.
            tt0[0].x = tl[2].x;
            tt0[0].y = tl[2].y;
            tt0[1].x = x * w + hooks[(y + 1) * nw * 2 + x * 2] * w;
            tt0[1].y = (y + 1) * h + h / 2f;
            tt0[2].x = (x - 1) * w + w / 2;
            tt0[2].y = (y + 1) * h + hooks[(y + 1) * nw * 2 + (x - 1) * 2] * h;
            tt0[3].x = tl[4].x;
            tt0[3].y = tl[4].y;
            // Here the intersection fills tl[3] rather than tl[4], because in this layout the free
            // corner lies between tl[2] and tl[4].
            tl[3].x = ((tt0[0].x * tt0[1].y - tt0[0].y * tt0[1].x) * (tt0[2].x - tt0[3].x) -
                (tt0[0].x - tt0[1].x) * (tt0[2].x * tt0[3].y - tt0[2].y * tt0[3].x)) /
                ((tt0[0].x - tt0[1].x) * (tt0[2].y - tt0[3].y) -
                    (tt0[0].y - tt0[1].y) * (tt0[2].x - tt0[3].x));
            tl[3].y = ((tt0[0].x * tt0[1].y - tt0[0].y * tt0[1].x) * (tt0[2].y - tt0[3].y) -
                (tt0[0].y - tt0[1].y) * (tt0[2].x * tt0[3].y - tt0[2].y * tt0[3].x)) /
                ((tt0[0].x - tt0[1].x) * (tt0[2].y - tt0[3].y) -
                    (tt0[0].y - tt0[1].y) * (tt0[2].x - tt0[3].x));
            break;
        }

        // The same path object is reset and reused for both pentagons of every cell.
        path.reset();
        path.moveTo(tp[0].x, tp[0].y);
        path.lineTo(tp[1].x, tp[1].y);
        path.lineTo(tp[2].x, tp[2].y);
        path.lineTo(tp[3].x, tp[3].y);
        path.lineTo(tp[4].x, tp[4].y);
        path.lineTo(tp[0].x, tp[0].y);
        // Colour coordinates are grid fractions, not pixel positions: the tp pentagon samples half
        // a cell right of x, and the tl pentagon half a cell below y.
        paint.setColor(cg.gen(
            Math.min(Math.max((x + 0.5f) / nw + (ipRnd.nextFloat() - 0.5f) * ipNoise, 0), 1),
            Math.min(Math.max(y / (float) nh + (ipRnd.nextFloat() - 0.5f) * ipNoise, 0), 1),
            0, 0));
        c.drawPath(path, paint);

        path.reset();
        path.moveTo(tl[0].x, tl[0].y);
        path.lineTo(tl[1].x, tl[1].y);
        path.lineTo(tl[2].x, tl[2].y);
        path.lineTo(tl[3].x, tl[3].y);
        path.lineTo(tl[4].x, tl[4].y);
        path.lineTo(tl[0].x, tl[0].y);
        // Each pentagon draws two values from ipRnd, so colour jitter depends on the drawing order
        // of cells.
        paint.setColor(cg.gen(
            Math.min(Math.max(x / (float) nw + (ipRnd.nextFloat() - 0.5f) * ipNoise, 0), 1),
            Math.min(Math.max((y + 0.5f) / nh + (ipRnd.nextFloat() - 0.5f) * ipNoise, 0), 1),
            0, 0));
        c.drawPath(path, paint);
      }
    }
  }

  private void drawVoronoi(WallpaperParams wp, Canvas c, ColorGen colorGen)
      throws InterruptedException {

    // Same scaling as the other patterns for colour coordinate jitter.
    float ipNoise = Utils.powAdjust(0, 100, wp.getInt("ip_noise")) / 50;
    float size = Utils.powAdjust(0, 280, wp.getInt("size") - MIN_SIZE);
    // This pattern uses its own size factors, so cells here differ in size from the pentagon and
    // triangle cells at the same setting.
    size = (0.0016741072f * size + 0.03125f) * c.getHeight();

    int w = c.getWidth(), h = c.getHeight();

    // Sites are roughly twice the number of size-by-size squares: 1080 x 1920 with size 100 gives
    // round(10.8 * 19.2) * 2 = 207 * 2 = 414.
    int numPoly = Math.round(w / size * (h / size)) * 2;
    RandomXS128 ipRnd = new RandomXS128(wp.getInt("ip_noise"));
    // The site layout seed mixes both gradient colours with the site count, so changing a colour
    // or the size rearranges the cells.
    RandomXS128 rnd = new RandomXS128(wp.getInt("color_2") + numPoly + wp.getInt("color_3"));

    Voronoi v = new Voronoi(Double.MIN_VALUE);
    double x[] = new double[numPoly], y[] = new double[numPoly];
    for (int i = 0; i < numPoly; ++i) {
      // Sites are spread uniformly over the canvas, while the diagram is clipped to a box 100 px
      // larger on each side so border cells stay closed past the edge.
      x[i] = rnd.nextFloat() * w;
      y[i] = rnd.nextFloat() * h;
    }
    Thread.sleep(0);
    // Each returned edge names the two sites it separates, in site1 and site2.
    List<GraphEdge> edges = v.generateVoronoi(x, y, -100, w + 100, -100, h + 100);
    Thread.sleep(0);

    // Group by sites
    HashMap<Integer, LinkedList<GraphEdge>> sites = new HashMap<>();
    // Every edge is added to the lists of both sites it separates, so each list holds that site's
    // whole boundary; sites without edges get no entry.
    for (GraphEdge edge : edges) {
      LinkedList<GraphEdge> site = sites.get(edge.site1);
      if (site == null) {
        site = new LinkedList<>();
        sites.put(edge.site1, site);
      }
      site.add(edge);
      site = sites.get(edge.site2);
      if (site == null) {
        site = new LinkedList<>();
        sites.put(edge.site2, site);
      }
      site.add(edge);
    }
    Thread.sleep(0);

    // Re-generate Voronoi diagram for polygon centers
    x = new double[sites.size()];
    // One new site per grouped old site, so the count can be smaller than numPoly.
    y = new double[sites.size()];
    int poly = 0;
    // Moves each site to the mean of its edge midpoints, pulling it toward the middle of its cell
    // before the diagram is rebuilt.
    for (LinkedList<GraphEdge> siteEdges : sites.values()) {
      double sx0 = 0, sy0 = 0;
      for (GraphEdge edge : siteEdges) {
        sx0 += (edge.x1 + edge.x2) / 2.0;
        sy0 += (edge.y1 + edge.y2) / 2.0;
      }
      // Dividing by the edge count is safe because every list in the map was created when its
      // first edge was added.
      x[poly] = sx0 / siteEdges.size();
      y[poly] = sy0 / siteEdges.size();
      ++poly;
    }
    Thread.sleep(0);
    // The clip box is huge here, so cells on the border reach far off the canvas and the whole
    // canvas stays covered.
    edges = v.generateVoronoi(x, y, -1e6, 1e6, -1e6, 1e6);
    Thread.sleep(0);

    // Group by sites again
    sites = new HashMap<>();
    // Same grouping as before, now for the rebuilt diagram that is rendered.
    for (GraphEdge edge : edges) {
      LinkedList<GraphEdge> site = sites.get(edge.site1);
      if (site == null) {
        site = new LinkedList<>();
        sites.put(edge.site1, site);
      }
      site.add(edge);
      site = sites.get(edge.site2);
      if (site == null) {
        site = new LinkedList<>();
        sites.put(edge.site2, site);
      }
      site.add(edge);
    }
    Thread.sleep(0);

    // Render the polygons by sorting the vertices
    Path path = new Path();
    // One path and paint are reused for every cell.
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    VertexComparator vc = new VertexComparator();
    // The centroid sorts the vertices; a second centre, with vertices clamped to the canvas, is
    // used for the colour.
    for (LinkedList<GraphEdge> siteEdges : sites.values()) {
      // Each edge adds both of its end points, so corners shared by two edges appear twice.
      ArrayList<PointF> vertices = new ArrayList<>(siteEdges.size() * 2);
      double cx = 0, cy = 0, altCx = 0, altCy = 0;
      for (GraphEdge edge : siteEdges) {
        vertices.add(new PointF((float) edge.x1, (float) edge.y1));
        vertices.add(new PointF((float) edge.x2, (float) edge.y2));
        cx += edge.x1 + edge.x2;
        cy += edge.y1 + edge.y2;
        // Clamping keeps a border cell that reaches out to ±1e6 from pushing its colour sample off
        // the gradient; a vertex at x = -5000 counts as 0.
        altCx += Math.min(Math.max(edge.x1, 0), w) + Math.min(Math.max(edge.x2, 0), w);
        altCy += Math.min(Math.max(edge.y1, 0), h) + Math.min(Math.max(edge.y2, 0), h);
      }
      // The comparator reads these fields during the sort below, so they must be set for each cell
      // before sorting.
      vc.centroidX = cx / (siteEdges.size() * 2d);
      vc.centroidY = cy / (siteEdges.size() * 2d);
      altCx /= siteEdges.size() * 2d;
      altCy /= siteEdges.size() * 2d;
      // Sorting by angle around the centroid turns the unordered edge end points into a traced
      // outline, which works because Voronoi cells are convex.
      Collections.sort(vertices, vc);
      // The path starts at the first sorted vertex and returns to it to close the outline.
      PointF p0 = vertices.get(0);
      path.reset();
      path.moveTo(p0.x, p0.y);
      for (PointF p : vertices) {
        path.lineTo(p.x, p.y);
      }
      path.lineTo(p0.x, p0.y);
      // The clamped centre divided by the canvas size gives 0..1 gradient coordinates before
      // jitter and the final clamp.
      paint.setColor(colorGen.gen(
          Math.min(Math.max((float) altCx / w + (ipRnd.nextFloat() - 0.5f) * ipNoise, 0), 1),
          Math.min(Math.max((float) altCy / h + (ipRnd.nextFloat() - 0.5f) * ipNoise, 0), 1),
          0, 0));
      c.drawPath(path, paint);
    }

  }

  /**
   * Orders points by their angle around a centre held in its public fields; one instance is reused
   * for every cell.
   */
  private static class VertexComparator implements Comparator<PointF> {

    /**
     * Set by the caller before each sort.
     */
    public double centroidX, centroidY;

    @Override
    public int compare(PointF a, PointF b) {

      double aAngle, bAngle;

      // atan2 gives angles from -π to π, so sorting ascends around the centre starting at the
      // negative x side.
      aAngle = Math.atan2(a.y - centroidY, a.x - centroidX);
      bAngle = Math.atan2(b.y - centroidY, b.x - centroidX);

      return aAngle > bAngle ? 1 : -1;
    }
  }
}
