/*
 * Mutable width and height pair, both starting at 0.
 */
package unnamed;

public final class Size {
    private int width = 0;
    private int height = 0;

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }
}
