// Stand-in for RSRuntimeException of Android's RenderScript support library,
// which no registry serves here. It runs no kernel.
package android.support.v8.renderscript;

public class RSRuntimeException extends RuntimeException {

    public RSRuntimeException(String string) {
        super(string);
    }
}
