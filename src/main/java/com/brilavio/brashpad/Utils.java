/*
 * Static, stateless helpers for the painters and the app. Two of them are inverse curves that
 * remap a value within [min, max]. The rest strip alpha from a color, read the full screen size on
 * old and new Android versions, resolve a resource id from a formatted name, and produce a
 * zero-padded MD5 hex string.
 */
package com.brilavio.brashpad;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

	public static final Charset UTF8 = Charset.forName("UTF8");

	/**
	 * Normalises v to t in [0,1] and maps it through log10(1+9t), which keeps 0→0 and 1→1; e.g.
	 * min 0, max 100, v 50 gives t 0.5, log10(5.5)≈0.740, so about 74.0.
	 */
	public static float logAdjust(float min, float max, float v) {
		v = (v - min) / (max - min);
		v = (float) Math.log10(1 + 9 * v);
		return v * (max - min) + min;
	}

	/**
	 * Inverse of logAdjust, via (10^t − 1)/9; the same v 50 on 0..100 gives (3.162−1)/9≈0.240, so
	 * about 24.0, which squishes the low end.
	 */
	public static float powAdjust(float min, float max, float v) {
		v = (float) ((Math.pow(10, (v - min) / (max - min)) - 1) / 9);
		return v * (max - min) + min;
	}

	/**
	 * Rebuilds the color from its RGB channels only, so the alpha becomes 255.
	 */
	public static int opaqifyColor(int color) {
		return Color.rgb(Color.red(color), Color.green(color),
				Color.blue(color));
	}

	public static void getScreenSize(@NonNull Context context,
			@NonNull Point size) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// From API 17 the real metrics include system decorations; older versions fall back to the
		// raw size getters through reflection, and on failure size is left as it was.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealMetrics(metrics);
			size.x = metrics.widthPixels;
			size.y = metrics.heightPixels;
		} else {
			try {
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");

				size.x = (Integer) mGetRawW.invoke(display);
				size.y = (Integer) mGetRawH.invoke(display);
			} catch (NoSuchMethodException | IllegalArgumentException
					| IllegalAccessException | InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	public static int toResId(@NonNull Context context, @NonNull String tpl,
			@NonNull String name, @NonNull String type) {
		String resName = String.format(tpl, name);
		String pkgName = context.getPackageName();
		int id = context.getResources().getIdentifier(resName, type, pkgName);
		// getIdentifier returns 0 when no resource matches, which is turned into an exception
		// naming package/type/name.
		if (id == 0) {
			throw new Resources.NotFoundException(pkgName + '/' + type + '/'
					+ resName);
		}
		return id;
	}

	public static String md5Hex(byte[] byteData) {
		MessageDigest m = null;
		try {
			m = java.security.MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}
		m.update(byteData);
		byte[] digest = m.digest();
		// Signum 1 reads the digest as unsigned, and toString(16) drops leading zeros, hence the
		// padding loop up to 32 hex digits.
		BigInteger bigInt = new BigInteger(1, digest);
		String hashtext = bigInt.toString(16);
		while (hashtext.length() < 32) {
			hashtext = "0" + hashtext;
		}
		return hashtext;
	}

}
