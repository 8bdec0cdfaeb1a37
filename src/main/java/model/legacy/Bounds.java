/*
 * Holds a rectangle's left and top position, its width and height as floats, and one packed int
 * color. Each value is a plain field with a getter and setter, and nothing is checked, so negative
 * sizes or any int are stored as given.
 */
package model.legacy;

public class Bounds {
    private float width;
    /**
     * The color is one packed int, set and read apart from the four float geometry values.
     */
    private int color;
    private float height;
    private float left;
    private float top;

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public float getHeight() {
        return height;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }


    public void setWidth(float width) {
        this.width = width;
    }


    public void setColor(int color) {
        this.color = color;
    }


    public void setHeight(float height) {
        this.height = height;
    }


    public void setLeft(float left) {
        this.left = left;
    }


    public void setTop(float top) {
        this.top = top;
    }
}
