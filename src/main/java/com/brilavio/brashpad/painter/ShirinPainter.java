/*
 * Paints a repeating pattern of one shape onto a bitmap, laid out on a square or staggered lattice
 * that a single canvas matrix turns, scales and places. paint reads its settings from
 * WallpaperParams and builds the shape path, either a built-in outline in a -1..1 box or a named
 * shape parsed once on a background loader thread. It then walks the lattice outward from its
 * origin and draws each tile with its own jitter in position, size, rotation, stroke and colour.
 * Colours come from a ColorGen chain built by makeColorGen: a palette pattern keyed by tile
 * indices or screen position, wrapped by a layer that adds saturation, value and alpha noise.
 * Every random stream is seeded from parameter values, isValidParams checks numeric and word
 * parameters against the bounds and lists defined here, and genParams applies editing commands to
 * the parameters.
 */
package com.brilavio.brashpad.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.NonNull;

import com.badlogic.gdx.math.RandomXS128;
import com.brilavio.brashpad.R;
import com.brilavio.brashpad.Utils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A set of parameters, shapes, and algorithms for creating beautiful tile-like
 * patterns.
 */
public class ShirinPainter extends WallpaperPainter {

    /**
     * Inclusive bounds that isValidParams checks each slider parameter against; many are also
     * passed to Utils.powAdjust in paint as the range of the raw value.
     */
    private static final int MIN_BG_TINT = 10;
    private static final int MAX_BG_TINT = 100;
    private static final int MIN_FG_TINT = 10;
    private static final int MAX_FG_TINT = 255;
    private static final int MIN_SIZE = 5;
    private static final int MAX_SIZE = 200;
    private static final int MIN_STROKE = 1;
    private static final int MAX_STROKE = 100;
    private static final int MIN_SPACE = 20;
    private static final int MAX_SPACE = 300;
    private static final int MIN_ROTATION = 0;
    /**
     * rotation and angle are step counts that paint multiplies by ANGLE_STEPS, so 0..24 covers 0
     * to 360 degrees in 15-degree steps.
     */
    private static final int MAX_ROTATION = 24;
    private static final int MIN_ANGLE = 0;
    private static final int MAX_ANGLE = 24;

    /**
     * Foreground colours are read from color_2 to color_5 and color_1 is the background;
     * MAX_PALETTE_SIZE also sizes the colors array in makeColorGen.
     */
    private static final int MIN_PALETTE_SIZE = 1;
    private static final int MAX_PALETTE_SIZE = 4;
    private static final int MIN_ROT_NOISE = 0;
    private static final int MAX_ROT_NOISE = 360;
    private static final int MIN_POS_NOISE = 0;
    private static final int MAX_POS_NOISE = 100;
    private static final int MIN_SIZE_NOISE = 0;
    private static final int MAX_SIZE_NOISE = 100;
    private static final int MIN_IP_NOISE = 0;
    private static final int
            MAX_IP_NOISE = 100;
    private static final int MIN_STROKE_NOISE = 0;
    private static final int MAX_STROKE_NOISE = 100;
    private static final int MIN_SAT_NOISE = 0;
    private static final int MAX_SAT_NOISE = 100;
    private static final int MIN_VAL_NOISE = 0;
    private static final int
            MAX_VAL_NOISE = 100;
    private static final int MIN_ALPHA_NOISE = 0;
    private static final int
            MAX_ALPHA_NOISE = 100;

    /**
     * Degrees per rotation or angle step; the shape code builds its angles from it too, so 2, 4
     * and 6 steps are 30, 60 and 90 degrees.
     */
    private static final int ANGLE_STEPS = 15;

    /**
     * Tokens are runs of command letters, digits and minus signs; any other character, such as a
     * space or comma, only separates tokens, so a command letter is recognised only when it stands
     * as its own token.
     */
    private static final Pattern svgDataPathWordPat =
            Pattern.compile("[MCZzL0-9-]+");

    /**
     * Keyed by the text before the first colon of each resource entry and filled by the loader
     * thread; paint reads it only after ensureComplexShapesLoaded has joined that thread, and the
     * join orders those writes before the reads.
     */
    private HashMap<String, Path> complexShapeDefs;
    /**
     * Started at most once per painter and kept after it finishes, so later joins return at once.
     */
    private Thread complexShapeLoader;

    public ShirinPainter(Context ctx) {
        super(ctx);
    }

    /**
     * Called from paint only for shape names that are not built in. join throws
     * InterruptedException if the painting thread is interrupted while waiting, which ends paint
     * like the per-row check in the tile loop; the loader thread itself keeps parsing.
     */
    private void ensureComplexShapesLoaded() throws InterruptedException {

        // The complex shapes are loaded on a separate thread and we block on
        // that thread until the shapes are ready. If the thread has not been
        // started yet, it is started here.

        if (complexShapeLoader == null) {
            complexShapeLoader = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each array entry has the form name:data, and the resource is read on the
                    // loader thread rather than the painting thread.
                    String [] compShapeDefs = context.getResources()
                            .getStringArray(R.array.shirin_complex_shapes);
                    complexShapeDefs
                            = new HashMap<String, Path>(compShapeDefs.length);
                    int colon;
                    Path path;
                    for (String compShapeDef : compShapeDefs) {
                        // indexOf finds the first colon, so the name ends at the first colon while
                        // the data may contain further ones.
                        colon = compShapeDef.indexOf(':');
                        path = new Path();
                        // The 1/1000 scaler maps path coordinates onto the unit box of the
                        // built-in shapes: a coordinate of 1000 becomes 1.0, the edge of their
                        // -1..1 box.
                        makeSVGPath(path,
                                compShapeDef.substring(colon + 1),
                                1f / 1000);
                        complexShapeDefs.put(compShapeDef.substring(0, colon),
                                path);
                    }
                }
            });
            // Minimum priority keeps the parser from competing with other threads, and a daemon
            // thread does not keep the VM from exiting.
            complexShapeLoader.setPriority(Thread.MIN_PRIORITY);
            complexShapeLoader.setDaemon(true);
            complexShapeLoader.start();
        }

        complexShapeLoader.join();
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public static boolean isValidParams(WallpaperParams p) {

        // Every check must pass, and && stops at the first failure. Numeric keys use inclusive
        // ranges and word keys a list of accepted values. blend includes null among its accepted
        // values, matching paint, which treats a null blend as none; rot_offset values ending in *
        // select the four-step rotation cycle.
        return p.check("bg_tint", MIN_BG_TINT, MAX_BG_TINT) &&
                p.check("fg_tint", MIN_FG_TINT, MAX_FG_TINT) &&
                p.check("size", MIN_SIZE, MAX_SIZE) &&
                p.check("stroke", MIN_STROKE, MAX_STROKE) &&
                p.check("space", MIN_SPACE, MAX_SPACE) &&
                p.check("rotation", MIN_ROTATION, MAX_ROTATION) &&
                p.check("angle", MIN_ANGLE, MAX_ANGLE) &&
                p.check("palette_size", MIN_PALETTE_SIZE, MAX_PALETTE_SIZE) &&
                p.check("rot_offset", "0", "90", "-90", "90*", "-90*", "180") &&
                p.check("size_noise", MIN_SIZE_NOISE, MAX_SIZE_NOISE) &&
                p.check("ip_noise", MIN_IP_NOISE, MAX_IP_NOISE) &&
                p.check("pos_noise", MIN_POS_NOISE, MAX_POS_NOISE) &&
                p.check("stroke_noise", MIN_STROKE_NOISE, MAX_STROKE_NOISE) &&
                p.check("rot_noise", MIN_ROT_NOISE, MAX_ROT_NOISE) &&
                p.check("sat_noise", MIN_SAT_NOISE, MAX_SAT_NOISE) &&
                p.check("val_noise", MIN_VAL_NOISE, MAX_VAL_NOISE) &&
                p.check("alpha_noise", MIN_ALPHA_NOISE, MAX_ALPHA_NOISE) &&

                p.check("shape",
                        "circle", "f-circle",
                        "square", "f-square",
                        "trig", "f-trig",
                        "hourglass", "f-hourglass",
                        "diag-line", "diag-arrow", "crossed", "plus", "line") &&
                p.check("color_pattern", "calm", "vertical") &&
                p.check("blend", null, "none", "add", "overlay");

        // TODO: check align
    }

    /**
     * Generates a ColorGen based on color pattern selected
     */
    private ColorGen makeColorGen(WallpaperParams p) {

        // Pick up the randomness parameters.

        final float valNoise =
                Utils.powAdjust(0, 100, p.getInt("val_noise")) / 50;
        // The noise settings become spreads for the colour wrapper below: each saturation and
        // value shift is (r - 0.5) times its spread with r in [0, 1), so it stays within half the
        // spread either way before clamping to 0..1.
        final float satNoise =
                Utils.powAdjust(0, 100, p.getInt("sat_noise")) / 50;
        final float alphaNoise =
                Utils.powAdjust(0, 100, p.getInt("alpha_noise")) / 100;

        // fg_tint is the top alpha of every tile; the noise layer only lowers alpha from it.
        final int fgTint = p.getInt("fg_tint");

        final int paletteSize = p.getInt("palette_size");

        final String colorPattern = p.get("color_pattern");
        // align may be absent; the equals calls are made on the literal, so a null align just
        // fails the calm-cross tests.
        final String align = p.get("align");

        // Setup the palette.

        final int colors[] = new int[MAX_PALETTE_SIZE];
        // Fills all four slots whatever palette_size is, so any pattern below can index up to
        // colors[3]; HSVToColor in the noise layer later sets each tile's alpha from fg_tint.
        for (int i = 0; i < MAX_PALETTE_SIZE; i++)
            colors[i] = Utils.opaqifyColor(p.getInt("color_" + (i + 2)));

        // Create Random generator

        final float hsv[] = new float[3];
        // The seed is a fixed constant times the three (1 + noise) factors, truncated to long, so
        // equal noise settings repeat the same colour noise. The generator and the hsv array are
        // shared by all calls of the returned ColorGen, so colours depend on the order in which
        // paint visits tiles.
        final RandomXS128 rnd = new RandomXS128((long) (8.298453e12f *
                (1 + valNoise) * (1 + satNoise) * (1 + alphaNoise)));

        // Create the pattern generator

        ColorGen gen;
        // With validated sizes, handling one colour here leaves the chess board below a
        // maxPaletteSize of at least 2, so its modulus is never zero.
        if (paletteSize == 1) {
            gen = new ColorGen() {
                @Override
                public int gen(float x, float y, int h, int v) {
                    return colors[0];
                }
            };

        } else if ("calm".equals(colorPattern) &&
                "cross".equals(align) &&
                paletteSize <= 3) {

            // Three colors cycling along rows, shifted on odd rows.

            gen = new ColorGen() {
                @Override
                public int gen(float x, float y, int h, int v) {
                    // The outer (... % 3 + 3) % 3 keeps the index non-negative left of the origin,
                    // where Java's % yields negatives. Example: h = -2, v = 0 gives -2 % 3 = -2,
                    // then (-2 + 3) % 3 = 1, colors[1]; h = -1, v = 1 gives (-1 + 2) % 3 = 1 as
                    // well. Three slots are always read, even for a palette size of 2.
                    return colors[((h + (v & 0x1) * 2) % 3 + 3) % 3];
                }
            };

        } else if ("calm".equals(colorPattern) &&
                "cross".equals(align) &&
                paletteSize == 4) {

            // Four colors cycling along rows, shifted by row parity.

            gen = new ColorGen() {
                @Override
                public int gen(float x, float y, int h, int v) {
                    // Shift binds tighter than &, so v >> 1 & 1 is bit 1 of v and the row pattern
                    // repeats every four rows. Example: v = 3, h = 0 gives 1 + 0 + 2 = 3,
                    // colors[3]; v = 2, h = 1 gives 0 + 2 + 2 = 4, which wraps to colors[0]. >>
                    // keeps the sign, so v = -1 gives 1 + 2h + 2.
                    return colors[(((v & 0x1) + h * 2 + (v >> 1 & 1) * 2)
                            % 4 + 4) % 4];
                }
            };


        } else if ("vertical".equals(colorPattern)) {

            // Uses only the y passed in, the tile's clamped screen fraction, so the gradient runs
            // top to bottom whatever the lattice angle; h and v are ignored and only colors[0] and
            // colors[1] are read.
            gen = new ColorGen() {
                @Override
                public int gen(float x, float y, int h, int v) {

                    // Smoothstep interpolation between the first two colors
                    // along y.

                    final float xx = 3 * y * y - 2 * y * y * y;
                    // xx is 0 at y = 0, 1 at y = 1 and 0.5 at y = 0.5 (0.75 - 0.25), easing in and
                    // out at both ends.
                    int r = Math.round(Color.red(colors[0]) * (1 - xx) +
                            Color.red(colors[1]) * xx);
                    int g = Math.round(Color.green(colors[0]) * (1 - xx) +
                            Color.green(colors[1]) * xx);
                    int b = Math.round(Color.blue(colors[0]) * (1 - xx) +
                            Color.blue(colors[1]) * xx);

                    return Color.rgb(r, g, b);
                }
            };


        } else {

            // This is the chess board pattern.

            final int maxPaletteSize = Math.min(paletteSize, 3);
            // Palettes of four are capped at three here, so colors[3] is never used by the chess
            // board.
            gen = new ColorGen() {
                @Override
                public int gen(float x, float y, int h, int v) {
                    // The bare + and & parse as (h + v) & 1, so tiles with an even index sum take
                    // colors[0] and the others a colour picked by row. With three colours v % 2
                    // alternates those tiles between colors[1] and colors[2] row by row; with two,
                    // v % 1 is 0 and they always take colors[1]. Math.abs covers negative rows.
                    return (h + v & 0x1) == 0 ? colors[0] :
                            colors[Math.abs(v % (maxPaletteSize - 1)) + 1];
                }
            };
        }

        // Add color noise

        final ColorGen baseGen = gen;
        // Wraps whichever pattern was chosen, so every pattern gets the same saturation, value and
        // alpha noise.
        return new ColorGen() {
            @Override
            public int gen(float x, float y, int h, int v) {

                int color = baseGen.gen(x, y, h, v);

                // Writes into the shared hsv array, overwriting the previous tile's values.
                Color.colorToHSV(color, hsv);

                // Tweak saturation and value.

                hsv[1] = Math.min(Math.max(hsv[1] +
                        (rnd.nextFloat() - 0.5f) * satNoise, 0), 1);
                hsv[2] = Math.min(Math.max(hsv[2] +
                        (rnd.nextFloat() - 0.5f) * valNoise, 0), 1);

                // Tweak alpha downwards from fgTint, keeping it between 10 and
                // fgTint.

                float alphaNoiseAmp = alphaNoise * (fgTint - MIN_FG_TINT);
                // alpha is fgTint - amp / 2 + (r - 0.5) * amp, which spans fgTint - amp to fgTint
                // before the clamp. Example: fgTint 200 and alphaNoise 0.5 give amp 95, so alpha
                // falls between 105 and 200, centred near 152. With alphaNoise 0 every tile gets
                // exactly fgTint.
                int alpha = Math.min(Math.max(Math.round(fgTint - alphaNoiseAmp
                        / 2 + (rnd.nextFloat() - 0.5f) * alphaNoiseAmp), MIN_FG_TINT),
                        fgTint);

                // HSVToColor takes alpha as its own argument, so the base colour's alpha is
                // dropped here.
                return Color.HSVToColor(alpha, hsv);
            }
        };
    }

    /**
     * Runs on the job thread started by WallpaperPainter.start and draws straight into the bitmap,
     * so an interrupt leaves it partly painted. InterruptedException comes from the per-row sleep
     * or from waiting on the shape loader.
     */
    @Override
    public void paint(WallpaperParams p, Bitmap b) throws InterruptedException {

        final Canvas cnvs = new Canvas(b);

        final float maxX = cnvs.getWidth();
        final float maxY = cnvs.getHeight();

        // Lattice step in pattern units, where one unit is size pixels; since built-in shapes span
        // -1..1, a step of 2 places them edge to edge.
        float tileSize = Utils.powAdjust(MIN_SPACE, MAX_SPACE, p.getInt("space")) / 10f;
        float size = Utils.powAdjust(0, MAX_SIZE - MIN_SIZE, p.getInt("size") - MIN_SIZE);
        // Pixels per pattern unit, linear in the adjusted size and the canvas height: an adjusted
        // value of 0 gives height / 128, and 195 (MAX_SIZE - MIN_SIZE) gives 0.3125 of the height.
        // On a 1280-pixel canvas that is 10 to 400 pixels.
        size = (0.0015625f * size + 0.0078125f) * cnvs.getHeight();
        // Stroke width is in pattern units, so it scales with size; the tile loop clamps the
        // jittered width to 0.02..2.
        float stroke = Utils.powAdjust(MIN_STROKE, MAX_STROKE, p.getInt("stroke")) / 50f;
        // Base turn of every shape: rotation times 15 degrees, so 0..24 steps give 0..360.
        float rot = p.getInt("rotation") * ANGLE_STEPS;

        // Each tile adds (r - 0.5) times these spreads, so rotation varies within half of rotNoise
        // degrees either way, and position within half of posNoise times the lattice step.
        float rotNoise = Utils.powAdjust(MIN_ROT_NOISE, MAX_ROT_NOISE,
                p.getInt("rot_noise"));
        float strokeNoise = Utils.powAdjust(MIN_STROKE_NOISE, MAX_STROKE_NOISE,
                p.getInt("stroke_noise")) / 50f;
        float posNoise = Utils.powAdjust(MIN_POS_NOISE, MAX_POS_NOISE,
                p.getInt("pos_noise")) / 100f;
        float sizeNoise = Utils.powAdjust(MIN_SIZE_NOISE, MAX_SIZE_NOISE,
                p.getInt("size_noise")) / 50f;

        // Setup the Interpolation Noise.
        float ipNoise = Utils.powAdjust(MIN_IP_NOISE, MAX_IP_NOISE,
                p.getInt("ip_noise")) / 50f;

        // Create the randoms.

        final RandomXS128 posRnd = new RandomXS128(p.getInt("pos_noise"));
        // Each stream is seeded with its raw slider value and feeds one kind of jitter, so moving
        // one slider reseeds only its own stream and leaves the other jitters as they were.
        final RandomXS128 sizeRnd = new RandomXS128(p.getInt("size_noise"));
        final RandomXS128 rotRnd = new RandomXS128(p.getInt("rot_noise"));
        final RandomXS128 strokeRnd = new RandomXS128(p.getInt("stroke_noise"));
        final RandomXS128 ipRnd = new RandomXS128(p.getInt("ip_noise"));

        // Create the color generator.

        final ColorGen col = makeColorGen(p);

        // Rotation steps (used in conjunction with rot_off)

        int rotOff, rotSteps;

        // A plain rot_offset alternates between 0 and that angle on a checkerboard of h + v; a
        // trailing * makes a four-step cycle. Example: "90*" gives 4 steps and offset 90, so tiles
        // turn 0, 90, 180, 270 degrees as h + v rises; "-90" gives 2 steps and alternates 0 and
        // -90.
        String sRotOff = p.get("rot_offset");
        if (sRotOff.endsWith("*")) {
            rotSteps = 4;
            rotOff = Integer.parseInt(sRotOff.substring(0, sRotOff.length() - 1));
        } else {
            rotSteps = 2;
            rotOff = Integer.parseInt(sRotOff);
        }

        // Setup x and y jump

        float yJump, xJump, yOff;

        // A missing "align" is treated like "straight", as are unlisted strings.
        switch (p.get("align") != null ? p.get("align") : "straight") {
            // default sits before case straight, so any other align string falls through into the
            // straight settings.
            default:
            case "straight":
                xJump = yJump = tileSize;
                yOff = 0;
                break;
            case "cross":
                xJump = tileSize;
                yOff = tileSize / 2;
                // Rows sit tileSize * sqrt(3) / 2 apart and yOff is added to x on odd rows in the
                // tile loop, which puts every tile at equal distance from its six neighbours.
                // Example: tileSize 10 gives a row step of about 8.66 and a shift of 5.
                yJump = (float) Math.sqrt(tileSize * tileSize - (tileSize / 2) * (tileSize / 2));
                break;
        }

        // Setup the shape.

        final String shape = p.get("shape");
        // Built-in shapes lie in a box from -1 to 1 around the origin, so size is their radius in
        // pixels before per-tile scaling; each f- variant shares its outline and differs only in
        // the paint style set below.
        Path path = new Path();
        switch (p.get("shape")) {

            case "f-circle":
            case "circle":
                path.addCircle(0, 0, 1, Path.Direction.CW);
                break;

            case "f-hourglass":
            case "hourglass":
                // The edges cross at the origin, giving two triangles that meet point to point.
                path.moveTo(-1, -1);
                path.lineTo(1, -1);
                path.lineTo(-1, 1);
                path.lineTo(1, 1);
                path.close();
                break;

            case "f-square":
            case "square":
                path.addRect(-1, -1, 1, 1, Path.Direction.CW);
                break;

            case "hexagon":
            case "f-hexagon":
                // tan 30 is about 0.577 and 1 / cos 30 about 1.155, so this is a regular hexagon
                // with vertical sides at x = ±1 and points at the top and bottom.
                path.moveTo(1f, (float) -Math.tan(ANGLE_STEPS * 2
                        * Math.PI / 180f));
                path.lineTo(1f, (float) Math.tan(ANGLE_STEPS * 2
                        * Math.PI / 180f));
                path.lineTo(0, (float) (1 / Math.cos(ANGLE_STEPS * 2
                        * Math.PI / 180f)));
                path.lineTo(-1f, (float) Math.tan(ANGLE_STEPS * 2
                        * Math.PI / 180f));
                path.lineTo(-1f, (float) -Math.tan(ANGLE_STEPS * 2
                        * Math.PI / 180f));
                path.lineTo(0, (float) -(1 / Math.cos(ANGLE_STEPS * 2
                        * Math.PI / 180f)));
                path.close();
                break;

            case "f-trig":
            case "trig":

                // inradius = sin 30 / sin 60 ≈ 0.577 and circumradius = sin 90 / sin 60 ≈ 1.155. A
                // base from -1 to 1 at y = inradius and the apex at -circumradius make an
                // equilateral triangle of side 2 with its centroid at the origin, pointing up on
                // screen.
                final float inradius = (float) (
                        Math.sin(ANGLE_STEPS * 2 * Math.PI / 180f)
                                / Math.sin(ANGLE_STEPS * 4 * Math.PI / 180f));

                final float circumradius = (float) (
                        Math.sin(ANGLE_STEPS * 6 * Math.PI / 180f)
                                / Math.sin(ANGLE_STEPS * 4 * Math.PI / 180f));

                path.moveTo(-1f, inradius);
                path.lineTo(1f, inradius);
                path.lineTo(0, -circumradius);
                path.close();

                break;

            // These line shapes use moveTo to start separate strokes; being open, they only make
            // sense with the stroke style their unprefixed names get.
            case "plus":
                path.moveTo(-1, 0);
                path.lineTo(1, 0);
                path.moveTo(0, -1);
                path.lineTo(0, 1);
                break;

            case "diag-line":
                path.moveTo(-1, -1);
                path.lineTo(1, 1);
                break;

            // A diagonal with an arrowhead at the (1, 1) end, drawn as two short strokes back
            // along the box edges.
            case "diag-arrow":
                path.moveTo(-1, -1);
                path.lineTo(1, 1);
                path.moveTo(1, 0);
                path.lineTo(1, 1);
                path.lineTo(0, 1);
                break;

            case "crossed":
                path.moveTo(-1, -1);
                path.lineTo(1, 1);
                path.moveTo(1, -1);
                path.lineTo(-1, 1);
                break;

            case "line":
                path.moveTo(-1, 0);
                path.lineTo(1, 0);
                break;

            default:

                ensureComplexShapesLoaded();

                // The stored Path object itself is drawn on every tile; drawing only reads it.
                Path p2 = complexShapeDefs.get(shape);
                if (p2 != null)
                    path = p2;
                else {
                    // Shape is unknown, fall back line
                    path.moveTo(-1, 0);
                    path.lineTo(1, 0);
                }
        }

        // Setup paint.

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PorterDuff.Mode blend;
        // A missing blend counts as none, and any unlisted value also ends in SRC_OVER.
        switch (p.get("blend") != null ? p.get("blend") : "none") {
            case "add":
                blend = PorterDuff.Mode.ADD;
                break;
            case "overlay":
                blend = PorterDuff.Mode.OVERLAY;
                break;
            default:
                blend = PorterDuff.Mode.SRC_OVER;
                break;
        }

        // The mode applies to every tile drawn with this paint, combining each with the background
        // and earlier tiles.
        paint.setXfermode(new PorterDuffXfermode(blend));

        // Built-in and complex shapes alike are filled only when the name starts with f-; all
        // others are stroked.
        if (p.get("shape").startsWith("f-"))
            paint.setStyle(Paint.Style.FILL);
        else
            paint.setStyle(Paint.Style.STROKE);

        // Setup the color.

        float bgHSV[] = new float[3];
        // color_1 is the background, and a missing one reads as 0, which draws as black. Its value
        // channel is capped at bg_tint / 100, darkening bright colours without lightening dark
        // ones. Example: bg_tint 40 turns a value of 0.9 into 0.4, while 0.3 stays 0.3.
        Color.colorToHSV(p.getInt("color_1", 0), bgHSV);
        bgHSV[2] = Math.min(bgHSV[2], (float) p.getInt("bg_tint") / 100);
        // Drawn before the matrix is set, so it fills the whole bitmap with an opaque colour and
        // covers any earlier image.
        cnvs.drawColor(Color.HSVToColor(bgHSV));

        // Setup the matrix so we can properly map the coordinates to the space
        // covered for shape and color generation.

        final Matrix mat = new Matrix();
        // pre operations apply to the point first: a pattern point is rotated by angle, then
        // scaled by size, then moved so the lattice origin lands two thirds across and down the
        // canvas. Example: point (1, 0) with angle 0 and size 10 maps to (2w/3 + 10, 2h/3).
        mat.preTranslate(cnvs.getWidth()  * 2f / 3f, cnvs.getHeight() * 2f / 3f);
        mat.preScale(size, size);
        mat.preRotate(p.getInt("angle") * ANGLE_STEPS);
        cnvs.setMatrix(mat);

        // Draw the tiles, walking outwards from the origin in each direction
        // until twice the longer side, in pattern units, is passed.
        final float scanLimit = Math.max(maxX, maxY) * 2 / size;

        // Scratch point reused for each tile's mapping to screen space.
        final float ppt[] = new float[2];
        // Rows run from v = 0 downward (yv = -1), then from v = 1 upward (yv = 1), so each row
        // index is visited once; columns use the same scheme with h. Each direction stops at the
        // first index whose distance from the origin passes scanLimit.
        for (int yv = -1; yv < 2; yv += 2)
            for (int v = (yv + 1) / 2; ; v += yv) {

                // Thread.sleep throws InterruptedException when the thread has been interrupted,
                // so this is where start and stop cancel a paint, checked once per row.
                Thread.sleep(0);

                final float y = yJump * v;
                if (Math.abs(y) > scanLimit)
                    break;

                for (int xh = -1; xh < 2; xh += 2)
                    for (int h = (xh + 1) / 2; ; h += xh) {

                        // The scan limit tests the lattice position before jitter. v & 1 is 1 for
                        // odd rows, negative ones included, so alternate rows shift by yOff.
                        float x = h * xJump + yOff * (v & 0x1);
                        if (Math.abs(x) > scanLimit)
                            break;
                        // posRnd is drawn for every tile in range, including ones skipped below,
                        // while the stroke, ip, size and rotation streams advance only for drawn
                        // tiles.
                        x += (posRnd.nextFloat() - 0.5f) * posNoise * xJump;
                        float yy = y + (posRnd.nextFloat() - 0.5f) * posNoise
                                * yJump;

                        // Let the quick reject find out.
                        if (cnvs.quickReject(x - 3f, yy - 3, x + 3, yy + 3, Canvas
                                .EdgeType.AA))
                            continue;
                        // A tile whose 3-unit box misses the canvas is skipped: once the lattice
                        // is turned, its row may cross the canvas further along.

                        // Set the stroke width (in case of stroke shapes), then
                        // the color.

                        paint.setStrokeWidth(
                                Math.min(
                                        Math.max(
                                                ((strokeRnd.nextFloat() - 0.5f)
                                                        * strokeNoise +
                                                        stroke), 0.02f),
                                        2));

                        // Map the pattern coordinates to screen space through
                        // the affine transform so the coloring follows the
                        // screen position.
                        ppt[0] = x;
                        ppt[1] = yy;
                        mat.mapPoints(ppt);
                        // Dividing the mapped pixel position by the bitmap size gives 0..1 across
                        // the visible area; ip jitter is added and the result clamped, so tiles
                        // past an edge get that edge's colour. h and v pass through for the
                        // index-based patterns.
                        paint.setColor(col.gen(
                                Math.min(Math.max(ppt[0] / maxX + (ipRnd.nextFloat()
                                                - 0.5f) * ipNoise, 0), 1),
                                Math.min(Math.max(ppt[1] / maxY + (ipRnd.nextFloat()
                                        - 0.5f) * ipNoise, 0), 1), h, v));

                        // Save current canvas state before we transform it.
                        cnvs.save();

                        // Translate, scale, rotate in this order makes each shape grow and turn
                        // about its own centre rather than the lattice origin; the surrounding
                        // save and restore keep these from piling up across tiles.
                        cnvs.translate(x, yy);

                        // t starts in [-sizeNoise/2, sizeNoise/2); doubling only the positive side
                        // lets shapes grow up to 1 + sizeNoise times but shrink only to 1 -
                        // sizeNoise/2. Example: sizeNoise 1 gives scales from 0.5 up to 2.
                        float t = (sizeRnd.nextFloat() - 0.5f) * sizeNoise;
                        if (t > 0)
                            t *= 2;
                        cnvs.scale(1 + t, 1 + t);

                        // The double modulo keeps the step non-negative for negative h + v.
                        // Example: h + v = -1 with 4 steps gives (-1 % 4 + 4) % 4 = 3, so the tile
                        // turns 3 * rotOff, plus the base rot and up to half of rotNoise either
                        // way.
                        cnvs.rotate((((h + v) % rotSteps + rotSteps) % rotSteps) *
                                rotOff + rot + (rotRnd.nextFloat() - 0.5f) *
                                rotNoise);

                        // Stroke width is in the same scaled units, so a stroke also grows and
                        // shrinks with the tile's size jitter.
                        cnvs.drawPath(path, paint);

                        // Restore state
                        cnvs.restore();
                    }
            }
    }

    /**
     * Supports only the M, C, L and Z commands with integer coordinates.
     */
    private void makeSVGPath(Path path, String d, float viewBoxScaler) {

        // Walks tokens in order: each command pulls exactly as many following tokens as it needs
        // and parses them as integers, and the outer loop passes over any other token. Example
        // with scaler 0.001: "M 500 -250 L 0 1000 Z" gives moveTo(0.5, -0.25), lineTo(0, 1), then
        // close.
        final Matcher m = svgDataPathWordPat.matcher(d);
        while (m.find()) {
            switch (m.group()) {
                case "M":
                {
                    m.find();
                    int x = Integer.parseInt(m.group());
                    m.find();
                    int y = Integer.parseInt(m.group());
                    path.moveTo(x * viewBoxScaler ,
                            y * viewBoxScaler);
                }
                break;

                // Two control points, then the end point: six integers in the argument order of
                // Path.cubicTo.
                case "C":
                {
                    m.find();
                    int x1 = Integer.parseInt(m.group());
                    m.find();
                    int y1 = Integer.parseInt(m.group());
                    m.find();
                    int x2 = Integer.parseInt(m.group());
                    m.find();
                    int y2 = Integer.parseInt(m.group());
                    m.find();
                    int x3 = Integer.parseInt(m.group());
                    m.find();
                    int y3 = Integer.parseInt(m.group());
                    path.cubicTo(x1 * viewBoxScaler, y1 * viewBoxScaler,
                            x2 * viewBoxScaler, y2 * viewBoxScaler,
                            x3 * viewBoxScaler, y3 * viewBoxScaler);
                }
                break;

                case "L":
                {
                    m.find();
                    int x = Integer.parseInt(m.group());
                    m.find();
                    int y = Integer.parseInt(m.group());
                    path.lineTo(x * viewBoxScaler, y * viewBoxScaler);
                }
                break;

                // Only Z is accepted in both cases; the other commands match uppercase letters
                // only.
                case "Z":
                case "z":
                    path.close();
                    break;
            }
        }
    }

    /**
     * Edits p in place and returns the same object. The reset commands restore fixed key groups,
     * and reset_settings leaves shape, color_pattern and the colours untouched; colour commands go
     * to the PaletteManager with a colour count.
     */
    @Override
    public WallpaperParams genParams(@NonNull String cmd,
                                     @NonNull WallpaperParams p) {

        switch (cmd) {

            case "reset_tints":
                p.reset("bg_tint");
                p.reset("fg_tint");
                break;

            case "reset_settings":
                p.reset("size");
                p.reset("stroke");
                p.reset("space");
                p.reset("rotation");
                p.reset("angle");
                p.reset("align");
                p.reset("blend");
                p.reset("palette_size");

                p.reset("rot_offset");
                p.reset("size_noise");
                p.reset("ip_noise");
                p.reset("pos_noise");
                p.reset("stroke_noise");
                p.reset("rot_noise");
                p.reset("sat_noise");
                p.reset("val_noise");
                p.reset("alpha_noise");
                break;

            case "color_random":

                // color_random always asks for five colours, the count of color_1 to color_5 that
                // paint reads, whatever palette_size is.
                paletteManager.manipulatePalette(cmd, p, 5);
                break;

            default:

                // Other commands pass the number of palette slots the current pattern reads, plus
                // one for the background. Calm on a cross lattice reads three or four slots,
                // vertical reads two, and calm on straight uses the chess board, which reads at
                // most three. Example: palette_size 2 with calm and cross passes 4.
                int paletteSize = p.getInt("palette_size");

                if ("calm".equals(p.get("color_pattern")) &&
                        "cross".equals(p.get("align")))
                    paletteSize = Math.max(3, paletteSize);

                else if ("vertical".equals(p.get("color_pattern")))
                    paletteSize = 2;

                else if ("calm".equals(p.get("color_pattern")) &&
                        "straight".equals(p.get("align")))
                    paletteSize = Math.min(3, paletteSize);

                paletteManager.manipulatePalette(
                        cmd, p, paletteSize + 1);
                break;
        }

        return p;
    }
}
