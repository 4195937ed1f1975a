// Stand-in for FieldPacker of Android's RenderScript support library,
// which no registry serves here. It runs no kernel.
package android.support.v8.renderscript;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FieldPacker {

    // Little-endian, as on a device
    private final ByteBuffer data;

    public FieldPacker(int len) {
        data = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
    }

    public void addF32(Float3 v) {
        data.putFloat(v.x).putFloat(v.y).putFloat(v.z);
    }

    public void addU32(long v) {
        data.putInt((int) v);
    }

    public void reset() {
        data.clear();
    }
}
