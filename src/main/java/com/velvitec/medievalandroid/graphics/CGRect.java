/*
 * An axis-aligned float rectangle with a point test.
 */
package com.velvitec.medievalandroid.graphics;

public class CGRect {
    public float x;
    public float y;
    public float width;
    public float height;

    public CGRect() {
    }

    public CGRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean contains(CGPoint point) {
        // Half-open test: the left and top edges are inside, while the right and bottom edges are
        // outside. For example, (0,0,10,10) holds (0,0) but not (10,5), and a rectangle with zero
        // or negative width holds no point.
        return point.x >= x && point.x < x + width && point.y >= y && point.y < y + height;
    }

    public static boolean CGRectContainsPoint(CGRect rect, CGPoint point) {
        return rect.contains(point);
    }
}
