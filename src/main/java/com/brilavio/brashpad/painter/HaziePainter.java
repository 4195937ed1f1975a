package com.brilavio.brashpad.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.badlogic.gdx.math.RandomXS128;
import com.brilavio.brashpad.Utils;

/**
 * Draws rows of repeated straight or zigzag strokes over a background colour, rotated about a
 * point two thirds across and down.
 */
public class HaziePainter extends WallpaperPainter {

	// Constants used for sanity checking
	private static final int MAX_SPACE = 200;
	private static final int MIN_SPACE = 100;
	private static final int MAX_SPACE_NOISE = 100;
	private static final int MIN_SPACE_NOISE = 0;
	private static final int MAX_LENGTH = 500;
	private static final int MIN_LENGTH = 5;
	private static final int MAX_STROKE = 250;
	private static final int MIN_STROKE = 5;
	private static final int MAX_ANGLE = 12;
	private static final int MIN_ANGLE = 0;
	private static final int MAX_PALETTE_SIZE = 4;
	private static final int MIN_PALETTE_SIZE = 1;
	private static final int MAX_FG_TINT = 255;
	private static final int MIN_FG_TINT = 10;
	private static final int MAX_BG_TINT = 100;
	private static final int MIN_BG_TINT = 10;
	private static final int MAX_SAT_NOISE = 100;
	private static final int MIN_SAT_NOISE = 0;
	private static final int MAX_VAL_NOISE = 100;
	private static final int MIN_VAL_NOISE = 0;
	private static final int MAX_ALPHA_NOISE = 100;
	private static final int MIN_ALPHA_NOISE = 0;

	// Degrees of rotation per step of the angle setting.
	private static final int ANGLE_STEPS = 15;

	// Square root of 2
	private static final float ROOT2 = (float) Math.sqrt(2);

	public HaziePainter(Context context) {
		super(context);
	}

	public static boolean isValidParams(WallpaperParams params) {
		return params.check("palette_size", MIN_PALETTE_SIZE, MAX_PALETTE_SIZE)
				&& params.check("angle", MIN_ANGLE, MAX_ANGLE)
				&& params.check("stroke", MIN_STROKE, MAX_STROKE)
				&& params.check("space", MIN_SPACE, MAX_SPACE)
				&& params.check("length", MIN_LENGTH, MAX_LENGTH)
				&& params.check("bg_tint", MIN_BG_TINT, MAX_BG_TINT)
				&& params.check("fg_tint", MIN_FG_TINT, MAX_FG_TINT)
				&& params.check("sat_noise", MIN_SAT_NOISE, MAX_SAT_NOISE)
				&& params.check("val_noise", MIN_VAL_NOISE, MAX_VAL_NOISE)
				&& params.check("alpha_noise", MIN_ALPHA_NOISE, MAX_ALPHA_NOISE)
				&& params.check("space_noise", MIN_SPACE_NOISE, MAX_SPACE_NOISE)
				&& params.check("line_type", "wave", "line")
				&& params.check("color_pattern", "rainbow_restart",
						"rainbow_bounce");
	}

	private ColorGen makeColorGen(WallpaperParams params) {

		// Power scale the noise values so the lower range is squished and the
		// upper range gets finer control.
		float valNoise = Utils.powAdjust(0, 100, params.getInt("val_noise")) / 50;
		// The noise setting is 0..100, so sat and val noise span 0..2 and alpha noise spans 0..1.
		// For example, 50 gives powAdjust ≈ 24.0, then / 50 ≈ 0.48.
		float satNoise = Utils.powAdjust(0, 100, params.getInt("sat_noise")) / 50;
		float alphaNoise = Utils.powAdjust(0, 100, params.getInt("alpha_noise")) / 100;
		final int fgTint = params.getInt("fg_tint");
		final int paletteSize = params.getInt("palette_size");
		final String colorPattern = params.get("color_pattern");

		// Stroke colours come from color_2..color_5 because color_1 is the background. All four
		// are read whatever palette_size is.
		final int colors[] = new int[MAX_PALETTE_SIZE];
		final float[] hsv = new float[3];

		for (int i = 0; i < MAX_PALETTE_SIZE; i++) {
			colors[i] = Utils.opaqifyColor(params.getInt("color_" + (i + 2)));
		}

		// The seed depends only on the noise settings, so identical settings reproduce identical
		// noise on every repaint.
		final RandomXS128 rnd = new RandomXS128(
				(long) (8.298453E12f * (1 + valNoise) * (1 + satNoise) * (1 + alphaNoise)));

		// We choose a base base generator based on the pattern, and then apply
		// noise on the color to create the actual ColorGen we'll be using
		// during the run. This means the random values are generated at
		// run-time, but no real decision is made at that point.
		//
		// Additionally, we re-use the same hsv array to minimize the dance with
		// GC.

		final ColorGen baseColorGen;
		// A single colour is handled apart because the bounce divisor would be zero.
		if (paletteSize == 1) {
			baseColorGen = new ColorGen() {

				@Override
				public int gen(float x, float y, int hI, int vI) {
					return colors[0];
				}
			};
		} else if ("rainbow_bounce".equals(colorPattern)) {
			baseColorGen = new ColorGen() {
				@Override
				public int gen(float x, float y, int hI, int vI) {
					// Walks the palette forward and back. For n = 3, div = 4 and vI 0,1,2,3 give
					// indices 0,1,2,1. Adding div before the second modulo keeps negative rows in
					// range.
					int div = (paletteSize - 1) * 2;
					int rem = (vI % div + div) % div;
					return colors[paletteSize - Math.abs(paletteSize - 1 - rem)
							- 1];
				}
			};
		} else /* rainbow_restart */{
			baseColorGen = new ColorGen() {
				@Override
				public int gen(float x, float y, int hI, int vI) {
					// The double modulo maps negative rows into 0..paletteSize-1.
					return colors[(vI % paletteSize + paletteSize)
							% paletteSize];
				}
			};
		}

		return new ColorGen() {
			@Override
			public int gen(float x, float y, int hI, int vI) {
				// The shared hsv array and rnd make this generator usable from one thread at a
				// time. The number of rnd calls per colour fixes the noise sequence.
				int color = baseColorGen.gen(x, y, hI, vI);
				Color.colorToHSV(color, hsv);
				// Saturation and value move by up to ±noise/2 and are clamped to 0..1.
				hsv[1] = Math.min(
						Math.max(hsv[1] + (rnd.nextFloat() - 0.5f) * satNoise,
								0), 1);
				hsv[2] = Math.min(
						Math.max(hsv[2] + (rnd.nextFloat() - 0.5f) * valNoise,
								0), 1);
				// Alpha falls in [fgTint - aNoise, fgTint], never below 10. For example, fgTint
				// 200 with alphaNoise 0.5 gives aNoise 95 and alpha 105..200.
				float aNoise = alphaNoise * (fgTint - MIN_FG_TINT);
				int alpha = Math.min(
						Math.max(
								Math.round(fgTint - aNoise / 2f
										+ (rnd.nextFloat() - 0.5f) * aNoise),
								MIN_FG_TINT), fgTint);
				return Color.HSVToColor(alpha, hsv);
			}
		};
	}

	@Override
	public void paint(WallpaperParams params, Bitmap bitmap)
			throws InterruptedException {

		Canvas canvas = new Canvas(bitmap);

		// Canvas draws were taking a lot of time, so several measures are taken
		// in order to improve that:
		//
		// 1. Whenever possible, we generate a path and draw that with as little
		// canvas draw calls as possible.
		//
		// 2. We add a check for each subpath to see its potential collision
		// with the screen. This is is particularly fast due to the use of
		// approximate bounding box and also native rejection test. With this
		// measure, we do not unnecessarily draw whoel section of the path that
		// end up invisible to user. The added cost should be fairly small
		// except in extreme situations where most of graphic is off-screen and
		// user is using blur.

		int scanLimit = Math.max(canvas.getWidth(), canvas.getHeight()) * 2;

		// Both settings are shifted to start at 0 before scaling, then rounded to whole steps.
		float length = Math.round(Utils.powAdjust(0, MAX_LENGTH - MIN_LENGTH,
				params.getInt("length") - MIN_LENGTH));
		float stroke = Math.round(Utils.powAdjust(0, MAX_STROKE - MIN_STROKE,
				params.getInt("stroke") - MIN_STROKE));
		int paletteSize = params.getInt("palette_size");
		int bgTint = params.getInt("bg_tint");
		int fgTint = params.getInt("fg_tint");
		// Space 100..200 becomes a row-spacing factor of 0.5..1.
		float space = Utils.powAdjust(MIN_SPACE, MAX_SPACE,
				params.getInt("space")) / MAX_SPACE;
		// Sizes scale with canvas height. Stroke 0..245 maps to about 1/128..0.39 of the height,
		// and length 0..495 maps to 1/128..1.0 of the height.
		stroke = (0.0015687526f * stroke + 1 / 128f)
				* canvas.getHeight();
		length = (0.0020044192f * length + 1 / 128f)
				* canvas.getHeight();

		ColorGen colorGen = makeColorGen(params);

		// Paint background
		float[] bgHSV = new float[3];
		Color.colorToHSV(params.getInt("color_1", 0), bgHSV);
		// Background brightness is capped at bg_tint percent.
		bgHSV[2] = Math.min(bgHSV[2], bgTint / 100f);
		canvas.drawColor(Color.HSVToColor(bgHSV));
		canvas.translate(canvas.getWidth() / 3f * 2, canvas.getHeight() / 3f
				* 2);
		// The angle setting 0..12 rotates by 0..180 degrees about the translated origin.
		canvas.rotate(params.getInt("angle") * ANGLE_STEPS);

		// Generate the subpath which fullpath is made of
		Path subPath = new Path();
		float xJump;
		float yJump;
		RectF subPathBound = new RectF();
		// subPathBound is a rough box enclosing the stroked subpath, used only for quickReject.
		// xJump is the horizontal repeat and yJump the row pitch before space scaling.
		switch (params.get("line_type")) {
		case "line":
			subPath.moveTo(0, 0);
			subPath.lineTo(canvas.getWidth() / 2f, 0);
			subPathBound.left = 0;
			subPathBound.top = -stroke / 2;
			subPathBound.right = canvas.getWidth() / 2f;
			subPathBound.bottom = stroke / 2;
			xJump = canvas.getWidth() / 2f;
			yJump = stroke * 2;
			break;
		case "wave":
		default:
			subPath.moveTo(0, 0);
			subPath.lineTo(length, length);
			subPath.lineTo(length * 2, 0);
			// The zigzag box is padded by stroke·√2/2 on every side so the diagonal strokes and
			// square caps stay inside it.
			subPathBound.left = -.5f * ROOT2 * stroke;
			subPathBound.top = -.5f * ROOT2 * stroke;
			subPathBound.right = length * 2 + .5f * ROOT2 * stroke;
			subPathBound.bottom = length + .5f * ROOT2 * stroke;
			xJump = length * 2;
			yJump = ROOT2 * stroke * 2;
			break;
		}

		// Objects used in rendering
		Path path = new Path();
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(false);
		paint.setStrokeWidth(stroke);
		paint.setStrokeCap(Paint.Cap.SQUARE);

		// Generate the path.
		//
		// Rows are walked from the origin downwards (starting at 0) and then
		// upwards (starting at 1) until the offset passes scanLimit, skipping
		// rows with no visible subpath. Within each row, subpaths are added the
		// same way, skipping those off the canvas.

		loop_v: for (int v_S = -1; v_S <= 1; v_S += 2) {
			// These loops end only when the offset passes scanLimit. That relies on yJump·space
			// and xJump being positive, which holds because stroke and length are at least
			// height/128.
			for (int v = v_S > 0 ? 1 : 0;; v += v_S) {

				// Throws InterruptedException if the thread was interrupted, so a cancelled paint
				// stops between rows.
				Thread.sleep(0);

				float y = v * yJump * space;
				if (Math.abs(y) > scanLimit) {
					continue loop_v;
				}

				// One colour per row, because the whole row goes out in a single drawPath.
				paint.setColor(colorGen.gen(0, 0, 0, v));

				path.reset();
				boolean collision = false;

				loop_h: for (int h_S = -1; h_S <= 1; h_S += 2) {
					for (int h = h_S > 0 ? 1 : 0;; h += h_S) {

						float x = h * xJump;
						if (Math.abs(x) > scanLimit) {
							continue loop_h;
						}

						// An off-canvas subpath is skipped: once turned, the row may cross the
						// canvas further along.
						if (canvas.quickReject(subPathBound.left + x, subPathBound.top
								+ y, subPathBound.right + x, subPathBound.bottom
								+ y, Canvas.EdgeType.AA)) {
							continue;
						}

						collision = true;
						path.addPath(subPath, x, y);
					}
				}

				// A row with nothing visible is skipped.
				if (!collision) {
					continue;
				}

				canvas.drawPath(path, paint);
			}
		}
	}

	@Override
	public WallpaperParams genParams(@NonNull String config,
			@NonNull WallpaperParams params) {

		switch (config) {
		case "reset_tints":
			params.reset("bg_tint");
			params.reset("fg_tint");
			break;
		case "reset_settings":
			params.reset("length");
			params.reset("stroke");
			params.reset("angle");
			params.reset("palette_size");
			params.reset("space");
			params.reset("sat_noise");
			params.reset("val_noise");
			params.reset("alpha_noise");
			break;
		// Fills all five colours so a later, larger palette_size finds them set.
		case "color_random":
			paletteManager
					.manipulatePalette(config, params, MAX_PALETTE_SIZE + 1);
			break;
		default:
			// Adds one to include color_1, the background, alongside the stroke colours.
			paletteManager.manipulatePalette(config, params,
					params.getInt("palette_size") + 1);
			break;
		}
		return params;
	}

}
