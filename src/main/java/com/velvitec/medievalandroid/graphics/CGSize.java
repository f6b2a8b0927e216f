/*
 * Stores a float width and height with factory helpers; CGSizeApplyAffineTransform multiplies the
 * size by the a, b, c, d part of a transform, ignores tx and ty, and returns a new size.
 */
package com.velvitec.medievalandroid.graphics;

public class CGSize {
    public float width;
    public float height;

    public CGSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public static CGSize CGSizeMake(int w, int h) {
        return new CGSize(w, h);
    }

    public static CGSize CGSizeApplyAffineTransform(CGSize size, CGAffineTransform t) {
        // The sums are computed in double and narrowed to float; after a rotation either result
        // can be negative.
        float width = (float) ((double) t.a*size.width+(double)t.c*size.height);
        float height = (float) ((double)t.b*size.width+(double)t.d*size.height);

        return new CGSize(width, height);
    }
}
