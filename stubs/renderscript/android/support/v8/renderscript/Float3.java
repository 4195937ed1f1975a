// Stand-in for Float3 of Android's RenderScript support library,
// which no registry serves here. It runs no kernel.
package android.support.v8.renderscript;

public class Float3 {

    public float x;
    public float y;
    public float z;

    public Float3() {
    }
}
