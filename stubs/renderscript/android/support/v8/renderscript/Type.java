// Stand-in for Type of Android's RenderScript support library,
// which no registry serves here. It runs no kernel.
package android.support.v8.renderscript;

public class Type {

    private final int x;
    private final int y;
    private final Element element;

    Type(int x, int y, Element element) {
        this.x = x;
        this.y = y;
        this.element = element;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public Element getElement() {
        return element;
    }
}
