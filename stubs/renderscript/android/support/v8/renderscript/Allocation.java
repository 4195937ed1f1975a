// Stand-in for Allocation of Android's RenderScript support library,
// which no registry serves here. It runs no kernel.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Allocation {

    private final Type type;
    private final Bitmap.Config config;
    // Raw copy of the bitmap's pixels; no kernel writes to it here, so copyTo restores them.
    private ByteBuffer pixels;

    private Allocation(Type type, Bitmap.Config config, ByteBuffer pixels) {
        this.type = type;
        this.config = config;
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
        return new Allocation(new Type(b.getWidth(), b.getHeight(), e), config, pixels);
    }

    public Type getType() {
        return type;
    }

    public void copyTo(Bitmap b) {
        if (pixels == null) {
            throw new RSRuntimeException("using a destroyed object");
        }
        if (b.getWidth() != type.getX() || b.getHeight() != type.getY()
                || b.getConfig() != config) {
            throw new RSRuntimeException("Cannot copy to a bitmap of another size or format");
        }
        pixels.rewind();
        b.copyPixelsFromBuffer(pixels);
    }

    public void destroy() {
        pixels = null;
    }
}
