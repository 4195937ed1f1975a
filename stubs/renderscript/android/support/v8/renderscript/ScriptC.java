// Stand-in for ScriptC of Android's RenderScript support library,
// which no registry serves here. It runs no kernel.
package android.support.v8.renderscript;

import android.content.res.Resources;

public class ScriptC extends Script {

    /**
     * Loads nothing, so resourceID may be 0 (no compiled script resource exists here).
     */
    protected ScriptC(RenderScript rs, Resources resources, int resourceID) {
    }
}
