// Stand-in for Element of Android's RenderScript support library,
// which no registry serves here. It runs no kernel.
package android.support.v8.renderscript;

/**
 * Known only by name: elements of the same name are compatible.
 */
public class Element {

    private final String name;

    Element(String name) {
        this.name = name;
    }

    public static Element F32(RenderScript rs) {
        return new Element("F32");
    }

    public static Element F32_3(RenderScript rs) {
        return new Element("F32_3");
    }

    public static Element U32(RenderScript rs) {
        return new Element("U32");
    }

    public static Element U8_4(RenderScript rs) {
        return new Element("U8_4");
    }

    public boolean isCompatible(Element e) {
        return name.equals(e.name);
    }
}
