/*
 * A mutable 2D point in floats, with factory helpers.
 */
package com.velvitec.medievalandroid.graphics;

public class CGPoint {
    public float x;
    public float y;

    public CGPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public static CGPoint CGPointMake(double x, double y) {
        return new CGPoint((float) x, (float) y);
    }

    /**
     * Computes x' = a·x + c·y + tx and y' = b·x + d·y + ty in double, then narrows to float; for
     * example, a=2, d=1, tx=10 with the rest 0 maps (3,4) to (16,4).
     */
    public static CGPoint CGPointApplyAffineTransform(CGPoint point, CGAffineTransform t) {
        float x = (float) ((double) t.a*point.x+(double)t.c*point.y+(double)t.tx);
        float y = (float) ((double)t.b*point.x+(double)t.d*point.y+(double)t.ty);

        return new CGPoint(x, y);
    }
}
