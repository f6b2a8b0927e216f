/*
 * Holds a 2x2 matrix plus a translation in boxed Float fields; only the rotation factory fills
 * them, and CGSize.CGSizeApplyAffineTransform reads a, b, c and d to rotate a size.
 */
package com.velvitec.medievalandroid.graphics;

public class CGAffineTransform {
    public Float a;
    public Float b;
    public Float c;
    public Float d;
    public Float tx;
    public Float ty;

    public static CGAffineTransform CGAffineTransformMakeRotation(float radians) {
        CGAffineTransform t = new CGAffineTransform();
        t.a = (float) Math.cos(radians);
        // b is -sin and c is sin, so through CGSizeApplyAffineTransform a rotation by pi/2 maps
        // size (10, 20) to about (20, -10).
        t.b = ((float)Math.sin(radians))*-1f;
        t.c = (float)Math.sin(radians);
        t.d = (float)Math.cos(radians);
        t.tx = 0f;
        t.ty = 0f;
        return t;
    }
}
