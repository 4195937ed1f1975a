// Stand-in for RenderScript of Android's RenderScript support library,
// which no registry serves here. It runs no kernel.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private final Context applicationContext;

    private RenderScript(Context ctx) {
        applicationContext = ctx.getApplicationContext();
    }

    public static RenderScript create(Context ctx) {
        return new RenderScript(ctx);
    }

    public final Context getApplicationContext() {
        return applicationContext;
    }
}
