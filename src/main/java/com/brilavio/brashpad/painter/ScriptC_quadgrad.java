/*
 * Wraps a RenderScript program loaded from a raw resource, holding Java copies of its global
 * variables and launching its gradGen kernel. Each setter sends its value to the script with
 * setVar and keeps a cached copy. Each getter returns only that cached copy and never reads from
 * the script. width and height are floats, p0 to p3 are three-float vectors, and r0 to r3 are
 * unsigned 32-bit values held in longs. forEach_gradGen checks that the output allocation has
 * 4-byte unsigned elements and then runs the kernel over it.
 */
package com.brilavio.brashpad.painter;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.FieldPacker;
import android.support.v8.renderscript.Float3;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_quadgrad extends ScriptC {
    private static final String __rs_resource_name = "quadgrad";
    // Constructor
    public  ScriptC_quadgrad(RenderScript rs) {
        // Looks up the resource id by name in the application's own package and passes it to the
        // three-argument constructor. getIdentifier returns 0 when no raw resource with that name
        // exists.
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier(
                __rs_resource_name, "raw", rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_quadgrad(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        // These Element handles belong to this RenderScript context and are made once. They are
        // reused for the float3 setters and for the output type check.
        __F32 = Element.F32(rs);
        __F32_3 = Element.F32_3(rs);
        __U32 = Element.U32(rs);
        __U8_4 = Element.U8_4(rs);
        // Sets only the cached r0 to r3 values that the getters return. No setVar call happens
        // here, so the script's own copies are not written.
        __exportVar_r0 = 1714808270;
        __exportVar_r1 = 331285103;
        __exportVar_r2 = 1126325081;
        __exportVar_r3 = 990057680;
    }

    private Element __F32;
    private Element __F32_3;
    private Element __U32;
    private Element __U8_4;
    // Packer shared by all U32 setters
    private FieldPacker __rs_fp_U32;
    /**
     * Each index is the export slot used by setVar and createFieldID. Changing one would make the
     * setter write to a different script global.
     */
    private final static int mExportVarIdx_width = 0;
    private float __exportVar_width;
    /**
     * Synchronized so the write to the script and the cache update happen as one step relative to
     * the other synchronized setters.
     */
    public synchronized void set_width(float v) {
        setVar(mExportVarIdx_width, v);
        __exportVar_width = v;
    }

    /**
     * Not synchronized. It returns whatever set_width last stored, or 0 if set_width was never
     * called.
     */
    public float get_width() {
        return __exportVar_width;
    }

    public Script.FieldID getFieldID_width() {
        // With a null name, the field ID is built from the slot index alone.
        return createFieldID(mExportVarIdx_width, null);
    }

    private final static int mExportVarIdx_height = 1;
    private float __exportVar_height;
    public synchronized void set_height(float v) {
        setVar(mExportVarIdx_height, v);
        __exportVar_height = v;
    }

    public float get_height() {
        return __exportVar_height;
    }

    public Script.FieldID getFieldID_height() {
        return createFieldID(mExportVarIdx_height, null);
    }

    private final static int mExportVarIdx_p0 = 2;
    private Float3 __exportVar_p0;
    public synchronized void set_p0(Float3 v) {
        // Stores the caller's Float3 reference without copying it. Later changes to that object
        // show up in get_p0 but reach the script only through another set_p0 call.
        __exportVar_p0 = v;
        // RenderScript lays out a float3 in 16 bytes, like a float4, so the packer is 16 bytes
        // even though addF32 writes three 4-byte floats. The element and the dims array tell
        // setVar how the packed data is laid out.
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        setVar(mExportVarIdx_p0, fp, __F32_3, new int[] {4});
    }

    public Float3 get_p0() {
        return __exportVar_p0;
    }

    public Script.FieldID getFieldID_p0() {
        return createFieldID(mExportVarIdx_p0, null);
    }

    private final static int mExportVarIdx_p1 = 3;
    private Float3 __exportVar_p1;
    public synchronized void set_p1(Float3 v) {
        __exportVar_p1 = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        setVar(mExportVarIdx_p1, fp, __F32_3, new int[] {4});
    }

    public Float3 get_p1() {
        return __exportVar_p1;
    }

    public Script.FieldID getFieldID_p1() {
        return createFieldID(mExportVarIdx_p1, null);
    }

    private final static int mExportVarIdx_p2 = 4;
    private Float3 __exportVar_p2;
    public synchronized void set_p2(Float3 v) {
        __exportVar_p2 = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        setVar(mExportVarIdx_p2, fp, __F32_3, new int[] {4});
    }

    public Float3 get_p2() {
        return __exportVar_p2;
    }

    public Script.FieldID getFieldID_p2() {
        return createFieldID(mExportVarIdx_p2, null);
    }

    private final static int mExportVarIdx_p3 = 5;
    private Float3 __exportVar_p3;
    public synchronized void set_p3(Float3 v) {
        __exportVar_p3 = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        setVar(mExportVarIdx_p3, fp, __F32_3, new int[] {4});
    }

    public Float3 get_p3() {
        return __exportVar_p3;
    }

    public Script.FieldID getFieldID_p3() {
        return createFieldID(mExportVarIdx_p3, null);
    }

    private final static int mExportVarIdx_r0 = 6;
    private long __exportVar_r0;
    public synchronized void set_r0(long v) {
        // Reuses the one shared 4-byte packer when it exists. reset rewinds its write position, so
        // the four bytes are overwritten rather than appended.
        FieldPacker fp = null;
        if (__rs_fp_U32 != null) {
            fp = __rs_fp_U32;
            fp.reset();
        } else {
            fp = new FieldPacker(4);
        }
        // Java has no unsigned int, so a long carries the unsigned 32-bit value.
        fp.addU32(v);
        setVar(mExportVarIdx_r0, fp);
        // Saves the packer so the next call to any of the r0 to r3 setters reuses it. It is shared
        // only among these synchronized setters.
        __rs_fp_U32 = fp;
        __exportVar_r0 = v;
    }

    public long get_r0() {
        return __exportVar_r0;
    }

    public Script.FieldID getFieldID_r0() {
        return createFieldID(mExportVarIdx_r0, null);
    }

    private final static int mExportVarIdx_r1 = 7;
    private long __exportVar_r1;
    public synchronized void set_r1(long v) {
        FieldPacker fp = null;
        if (__rs_fp_U32 != null) {
            fp = __rs_fp_U32;
            fp.reset();
        } else {
            fp = new FieldPacker(4);
        }
        fp.addU32(v);
        setVar(mExportVarIdx_r1, fp);
        __rs_fp_U32 = fp;
        __exportVar_r1 = v;
    }

    public long get_r1() {
        return __exportVar_r1;
    }

    public Script.FieldID getFieldID_r1() {
        return createFieldID(mExportVarIdx_r1, null);
    }

    private final static int mExportVarIdx_r2 = 8;
    private long __exportVar_r2;
    public synchronized void set_r2(long v) {
        FieldPacker fp = null;
        if (__rs_fp_U32 != null) {
            fp = __rs_fp_U32;
            fp.reset();
        } else {
            fp = new FieldPacker(4);
        }
        fp.addU32(v);
        setVar(mExportVarIdx_r2, fp);
        __rs_fp_U32 = fp;
        __exportVar_r2 = v;
    }

    public long get_r2() {
        return __exportVar_r2;
    }

    public Script.FieldID getFieldID_r2() {
        return createFieldID(mExportVarIdx_r2, null);
    }

    private final static int mExportVarIdx_r3 = 9;
    private long __exportVar_r3;
    public synchronized void set_r3(long v) {
        FieldPacker fp = null;
        if (__rs_fp_U32 != null) {
            fp = __rs_fp_U32;
            fp.reset();
        } else {
            fp = new FieldPacker(4);
        }
        fp.addU32(v);
        setVar(mExportVarIdx_r3, fp);
        __rs_fp_U32 = fp;
        __exportVar_r3 = v;
    }

    public long get_r3() {
        return __exportVar_r3;
    }

    public Script.FieldID getFieldID_r3() {
        return createFieldID(mExportVarIdx_r3, null);
    }

    private final static int mExportForEachIdx_gradGen = 1;
    public Script.KernelID getKernelID_gradGen() {
      // Passes the kernel slot and its signature flags with no input or output type. The resulting
      // KernelID can be used to wire this kernel into a ScriptGroup.
      return createKernelID(mExportForEachIdx_gradGen, 58, null, null);
    }

    public void forEach_gradGen(Allocation aout) {
        // Runs over the whole output allocation with default launch options.
        forEach_gradGen(aout, null);
    }

    public void forEach_gradGen(Allocation aout, Script.LaunchOptions sc) {
        // check aout
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // The null input means the kernel gets only output cells and their coordinates. When sc is
        // given, it can limit the launch to a sub-range of the allocation.
        forEach(mExportForEachIdx_gradGen, (Allocation) null, aout, null, sc);
    }

}
