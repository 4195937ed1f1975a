/*
 * Fills the bitmap red, draws a green rectangle at alpha 150 over it, then logs the alpha value
 * read back from one pixel.
 */
package com.brilavio.brashpad.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

public class ZeroPainter extends WallpaperPainter {
    public ZeroPainter(Context context) {
        super(context);
    }

    @Override
    public void paint(WallpaperParams params, Bitmap bitmap)
            throws InterruptedException {
        final Canvas c = new Canvas(bitmap);
        final Paint p = new Paint();

        p.setColor(Color.argb(150, 0, 255, 0));

        c.drawColor(Color.RED);
        c.drawRect(20, 20, 280, 180, p);

        // Pixel (30, 30) lies inside the rectangle, which spans 20..280 across and 20..180 down,
        // so the logged alpha comes from the blended area.
        Log.d("alpha-bug", "Alpha at 30, 30 is "
                + Color.alpha(bitmap.getPixel(30, 30)));
    }
}
