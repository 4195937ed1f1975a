/*
 * Keeps a set of five-color palettes and uses them to rewrite the color_N entries of wallpaper
 * params. The constructor starts a low-priority daemon thread that parses the palettes string
 * array, and generatePalette joins that thread before reading the result. manipulatePalette either
 * permutes the first ncolor colors in place or fills them from generatePalette. generatePalette
 * picks a random palette, trims it to ncolor entries, may reverse it and then rotates it.
 */
package com.brilavio.brashpad.painter;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;

import com.badlogic.gdx.math.RandomXS128;
import com.brilavio.brashpad.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class PaletteManager {

	public static final int COLOR_PER_PALETTE = 5;
	public static final String PARAM_COLOR_PREFIX = "color_";
	public static final String COLOR_1 = PARAM_COLOR_PREFIX + 1;
	public static final String COLOR_2 = PARAM_COLOR_PREFIX + 2;
	public static final String COLOR_3 = PARAM_COLOR_PREFIX + 3;
	public static final String COLOR_4 = PARAM_COLOR_PREFIX + 4;
	public static final String COLOR_5 = PARAM_COLOR_PREFIX + 5;
	private static final Pattern COMMA_PAT = Pattern.compile(",");

	private Context context;
	private Thread loaderThread;
	/**
	 * Written only by the loader thread; reads happen after join, which makes those writes
	 * visible.
	 */
	private Integer[][] palettes;
	private RandomXS128 rnd;

	public PaletteManager(Context context) {
		this.context = context;
		this.rnd = new RandomXS128(SystemClock.elapsedRealtime());

		// Fetch the palettes in background
		this.loaderThread = new Thread(new Runnable() {

			@Override
			public void run() {
				String strPalettes[] = PaletteManager.this.context
						.getResources().getStringArray(R.array.palettes);
				int nPalettes = strPalettes.length;
				PaletteManager.this.palettes = new Integer[nPalettes][];
				for (int i = 0; i < nPalettes; i++) {
					Integer[] colors = new Integer[COLOR_PER_PALETTE];
					PaletteManager.this.palettes[i] = colors;
					// Each entry is split on commas, and only its first five values are parsed,
					// after a "#" is prefixed for parseColor.
					String scolors[] = COMMA_PAT.split(strPalettes[i]);
					for (int j = 0; j < COLOR_PER_PALETTE; j++) {
						colors[j] = Color.parseColor("#" + scolors[j]);
					}
				}
			}
		});
		this.loaderThread.setPriority(Thread.MIN_PRIORITY);
		// As a daemon, the loader does not keep the process alive.
		this.loaderThread.setDaemon(true);
		this.loaderThread.start();
	}

	/**
	 * This method handles the colours manipulation of parameters. It'll return
	 * false if the {@code config} is invalid.
	 */
	public boolean manipulatePalette(String config, WallpaperParams params,
			int ncolor) {

		// Whether config names a colour operation.
		boolean colorCaught = true;

		// Configs that are not color operations leave params untouched and make the method return
		// false.
		switch (config) {
		case "color_shuffle":
		case "color_rotate":
		case "color_reverse":
			ArrayList<Integer> colors = new ArrayList<>();
			for (int i = 0; i < ncolor; i++) {
				// A missing color reads as 0 and is written back as such.
				colors.add(params.getInt("color_" + (i + 1), 0));
			}

			switch (config) {
			case "color_rotate":
				// A shift of 1 moves the last color to the front: [a, b, c] becomes [c, a, b].
				Collections.rotate(colors, 1);
				break;
			case "color_shuffle":
				// Shuffling uses the library's own random source rather than rnd.
				Collections.shuffle(colors);
				break;
			case "color_reverse":
				Collections.reverse(colors);
				break;
			}

			for (int i = 0; i < ncolor; i++) {
				params.putInt("color_" + (i + 1), colors.get(i));
			}
			break;

		case "color_random":

			List<Integer> palette = generatePalette(ncolor);

			for (int i = 0; i < ncolor; i++)
				params.putInt("color_" + (i + 1), palette.get(i));
			break;

		default:
			colorCaught = false;
			break;
		}

		return colorCaught;
	}

	/**
	 * Provides the given number of colors from one of the palettes available.
	 */
	public List<Integer> generatePalette(int ncolor) {

		// Make a list from a random palette and randomize using various
		// patterns.
		try {
			// Blocks the caller until the loader thread has finished filling palettes.
			this.loaderThread.join();
		} catch (InterruptedException e) {
			// Not the best time/place to complain about the thread!
		}

		ArrayList<Integer> arr = new ArrayList<>(
				Arrays.asList(this.palettes[this.rnd
						.nextInt(this.palettes.length)]));

		// Removes 5 − ncolor random entries, with the index bound shrinking as the list does; e.g.
		// ncolor 3 removes one entry out of 5, then one out of 4.
		int rmCount = COLOR_PER_PALETTE - ncolor;

		for (int i = 0; i < rmCount; i++) {
			arr.remove(this.rnd.nextInt(COLOR_PER_PALETTE - i));
		}

		if (this.rnd.nextBoolean()) {
			Collections.reverse(arr);
		}

		// The shift is uniform over −(ncolor−1)..ncolor−1; for ncolor 3, nextInt(5) − 2 gives
		// −2..2.
		Collections.rotate(arr,
				this.rnd.nextInt((ncolor - 1) * 2 + 1) - (ncolor - 1));

		return arr;
	}

}
