/*
 * Paints a wallpaper bitmap either as a one- or two-color Canvas fill (plain, linear or radial)
 * or, in "full" mode, as a four-color RenderScript gradient. The RenderScript context and script
 * are created on first use and kept, while the bitmap-sized Allocation is parked in a soft
 * reference between calls so memory pressure can reclaim it. genParams rewrites the params for a
 * settings action and returns the same object. The lastLinear field is shared by paintSimple and
 * genParams so that "mode_linear" can restore the user's last linear mode.
 */
package com.brilavio.brashpad.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.support.annotation.NonNull;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Float3;
import android.support.v8.renderscript.RenderScript;

import com.brilavio.brashpad.Utils;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashSet;

public class FrontlinePainter extends WallpaperPainter {

	// Modes that use a linear gradient
	private static final HashSet<String> LINEAR_MODES = new HashSet<>(
			Arrays.asList("diag", "backdiag", "horiz", "vert"));

	// Floor for HSV saturation when randomizing color
	private static final float MIN_RND_HSV_SAT = 0.6f;
	// Ceiling for HSV brightness when randomizing color
	private static final float MAX_RND_HSV_VALUE = 0.8f;

	/**
	 * Between paintHard calls the allocation is held only here, so the GC may drop it; paintHard
	 * moves it into allocation for the duration of a call.
	 */
	private SoftReference<Allocation> allocationCache;
	/**
	 * Non-null only while paintHard is running.
	 */
	private Allocation allocation;
	private ScriptC_quadgrad quadgrad;
	private RenderScript renderScript;

	// Last user-preference for linear modes. We need to keep this in order not
	// to mess with it when user switches to other modes and then goes back to
	// linear.
	private String lastLinear;

	public FrontlinePainter(Context context) {
		super(context);
	}

	/**
	 * Accepts params whose "mode" passes the check against the seven mode names painted below.
	 */
	public static boolean isValidParams(WallpaperParams params) {
		return params.check("mode", "diag", "backdiag", "horiz", "vert",
				"plain", "radial", "full");
	}

	@Override
	public void paint(WallpaperParams params, Bitmap bitmap)
			throws InterruptedException {
		// Only "full" takes the RenderScript path; every other mode, known or not, goes to the
		// Canvas fill.
		if ("full".equals(params.get("mode"))) {
			paintHard(params, bitmap);
		} else {
			paintSimple(params, bitmap);
		}
	}

	private void paintSimple(WallpaperParams params, Bitmap bitmap)
			throws InterruptedException {
		Shader shader;
		Canvas c = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// Records the linear choice so a later "mode_linear" action can return to it.
		if (LINEAR_MODES.contains(params.get("mode")))
			lastLinear = params.get("mode");

		switch (params.get("mode")) {
		case "plain":
		// Unknown modes fall through to "plain": a solid color_1 with no shader.
		default:
			paint.setColor(Utils.opaqifyColor(params.getInt("color_1", 0)));
			shader = null;
			break;
		case "backdiag":
			// Runs from bottom-left to top-right, the mirror of "diag".
			shader = new LinearGradient(0, c.getHeight(), c.getWidth(), 0,
					Utils.opaqifyColor(params.getInt("color_1", 0)),
					Utils.opaqifyColor(params.getInt("color_2", 0)),
					Shader.TileMode.CLAMP);
			break;
		case "diag":
			shader = new LinearGradient(0, 0, c.getWidth(), c.getHeight(),
					Utils.opaqifyColor(params.getInt("color_1", 0)),
					Utils.opaqifyColor(params.getInt("color_2", 0)),
					Shader.TileMode.CLAMP);
			break;
		case "vert":
			shader = new LinearGradient(c.getWidth() / 2.0f, 0,
					c.getWidth() / 2.0f, c.getHeight(),
					Utils.opaqifyColor(params.getInt("color_1", 0)),
					Utils.opaqifyColor(params.getInt("color_2", 0)),
					Shader.TileMode.CLAMP);
			break;
		case "horiz":
			shader = new LinearGradient(0, c.getHeight() / 2.0f, c.getWidth(),
					c.getHeight() / 2.0f,
					Utils.opaqifyColor(params.getInt("color_1", 0)),
					Utils.opaqifyColor(params.getInt("color_2", 0)),
					Shader.TileMode.CLAMP);
			break;
		case "radial":
			// The radius is half the longer side, so with CLAMP the corners beyond it take
			// color_2.
			shader = new RadialGradient(c.getWidth() / 2.0f,
					c.getHeight() / 2.0f,
					Math.max(c.getWidth(), c.getHeight()) / 2.0f,
					Utils.opaqifyColor(params.getInt("color_1", 0)),
					Utils.opaqifyColor(params.getInt("color_2", 0)),
					Shader.TileMode.CLAMP);
			break;
		}

		// A null shader leaves the plain paint color in effect.
		paint.setShader(shader);
		c.drawRect(0, 0, c.getWidth(), c.getHeight(), paint);
	}

	private void paintHard(WallpaperParams params, Bitmap bitmap)
			throws InterruptedException {

		if (this.renderScript == null) {
			this.renderScript = RenderScript.create(this.context);
			this.quadgrad = new ScriptC_quadgrad(this.renderScript);
		}

		// Takes the cached allocation back and clears the reference whether or not it was
		// reclaimed.
		if (this.allocationCache != null) {
			this.allocation = this.allocationCache.get();
			this.allocationCache = null;
		}

		// A missing allocation, or one whose size differs from the bitmap, is rebuilt; the old one
		// is destroyed first to release its native memory.
		if (this.allocation == null
				|| this.allocation.getType().getX() != bitmap.getWidth()
				|| this.allocation.getType().getY() != bitmap.getHeight()) {
			if (this.allocation != null)
				this.allocation.destroy();
			this.allocation = Allocation.createFromBitmap(this.renderScript,
					bitmap);
		}

		// Converts color_1..color_4 to RGB floats in 0..1 with alpha ignored; e.g. 0xFF8000
		// becomes (1.0, 0.502, 0.0).
		Float3[] points = new Float3[4];
		for (int i = 0; i < points.length; i++) {
			int cint = params.getInt("color_" + (i + 1), 0);
			Float3 p = new Float3();
			p.x = Color.red(cint) / 255f;
			p.y = Color.green(cint) / 255f;
			p.z = Color.blue(cint) / 255f;
			points[i] = p;
		}
		this.quadgrad.set_width(bitmap.getWidth());
		this.quadgrad.set_height(bitmap.getHeight());
		this.quadgrad.set_p0(points[0]);
		this.quadgrad.set_p1(points[1]);
		this.quadgrad.set_p2(points[2]);
		this.quadgrad.set_p3(points[3]);
		// The kernel writes every cell of the allocation, and copyTo then moves the result into
		// the bitmap.
		this.quadgrad.forEach_gradGen(this.allocation);

		this.allocation.copyTo(bitmap);

		// Hands the allocation back to the soft cache so it may be reused next time or reclaimed.
		this.allocationCache = new SoftReference<Allocation>(this.allocation);
		this.allocation = null;
	}

	@Override
	public WallpaperParams genParams(@NonNull String config,
			@NonNull WallpaperParams params) {
		String newLinear;

		switch (config) {
		case "mode_linear":
			// Keeps the current mode if it is linear; otherwise restores the last linear one, or
			// "backdiag" when none was seen.
			if (LINEAR_MODES.contains(params.get("mode")))
				newLinear = params.get("mode");
			else if (this.lastLinear != null)
				newLinear = this.lastLinear;
			else
				newLinear = "backdiag";
			params.put("mode", newLinear);
			this.lastLinear = newLinear;
			break;
		case "color_random":
			// Pick 4 colors from a random palette, then clamp their
			// saturation and brightness.
			paletteManager.manipulatePalette(config, params, 4);
			// Clamps saturation to at least 0.6 and brightness to at most 0.8; e.g. white (h 0, s
			// 0, v 1) becomes (0, 0.6, 0.8), about rgb(204, 82, 82), fully opaque.
			for (int i = 0; i < 4; i++) {
				String colorKey = PaletteManager.PARAM_COLOR_PREFIX + (i + 1);
				float[] hsv = new float[3];
				Color.colorToHSV(params.getInt(colorKey, 0), hsv);
				hsv[1] = Math.max(MIN_RND_HSV_SAT, hsv[1]);
				hsv[2] = Math.min(MAX_RND_HSV_VALUE, hsv[2]);
				params.putInt(colorKey, Color.HSVToColor(hsv));
			}
			break;
		default:
			// The palette operation touches as many colors as the mode paints: 1 for plain or
			// unknown modes, 2 for linear and radial, and 4 for full.
			int ncolor = 1;
			String mode = params.get("mode");
			if (LINEAR_MODES.contains(mode) || "radial".equals(mode))
				ncolor = 2;
			else if ("full".equals(mode))
				ncolor = 4;
			paletteManager.manipulatePalette(config, params, ncolor);
			break;
		}
		return params;
	}

}
