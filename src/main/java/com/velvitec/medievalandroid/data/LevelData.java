/*
 * Fixed screen coordinates as {x, y} pairs for the two castles and their backgrounds; the left
 * entries are written as differences that evaluate to {108, 165} and {23, 169}.
 */
package com.velvitec.medievalandroid.data;

public class LevelData {
    public static final int[] LEFT_CASTLE_POSITION = new int[] {170-62, 205-40};
    public static final int[] RIGHT_CASTLE_POSITION = new int[] {690, 173};
    public static final int[] LEFT_CASTLEBG_POSITION = new int[] {85-62, 209-40};
    public static final int[] RIGHT_CASTLEBG_POSITION = new int[] {603, 169};

    public static final int[] ROADS = new int[] {
            123,
    };
}
