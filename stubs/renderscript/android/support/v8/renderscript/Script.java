// Stand-in for Script of Android's RenderScript support library,
// which no registry serves here. It runs no kernel.
package android.support.v8.renderscript;

/**
 * With no kernel to run, the values and launches a script would receive are dropped.
 */
public class Script {

    public static final class FieldID {
    }

    public static final class KernelID {
    }

    public static final class LaunchOptions {
    }

    protected void setVar(int index, float v) {
    }

    protected void setVar(int index, FieldPacker v) {
    }

    protected void setVar(int index, FieldPacker v, Element e, int[] dims) {
    }

    protected FieldID createFieldID(int slot, Element e) {
        return new FieldID();
    }

    protected KernelID createKernelID(int slot, int sig, Element ein, Element eout) {
        return new KernelID();
    }

    protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v,
            LaunchOptions sc) {
    }
}
