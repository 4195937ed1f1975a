// Stand-in for Allocation of Android's RenderScript support library,
// which no registry serves here. It runs no kernel.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Allocation {

    private final Type type;
    // Raw copy of the bitmap's pixels; no kernel writes to it here, so copyTo restores them.
    private ByteBuffer pixels;

    private Allocation(Type type, ByteBuffer pixels) {
        this.type = type;
        this.pixels = pixels;
    }

    /**
     * An ARGB_8888 bitmap gives U8_4 cells, as on a device; any other config gets an element
     * that U8_4 kernels reject.
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        Bitmap.Config config = b.getConfig();
        Element e = config == Bitmap.Config.ARGB_8888 ? Element.U8_4(rs)
                : new Element(String.valueOf(config));
        ByteBuffer pixels = ByteBuffer.allocate(b.getByteCount());
        b.copyPixelsToBuffer(pixels);
        return new Allocation(new Type(b.getWidth(), b.getHeight(), e), pixels);
    }

    public Type getType() {
        return type;
    }

    public void copyTo(Bitmap b) {
        pixels.rewind();
        b.copyPixelsFromBuffer(pixels);
    }

    public void destroy() {
        pixels = null;
    }
}
