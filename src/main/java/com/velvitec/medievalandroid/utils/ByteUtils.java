package com.velvitec.medievalandroid.utils;

public class ByteUtils {
    /**
     * Reads four bytes as one unsigned value with byte 0 in the lowest bits, so a pixel read in
     * memory order keeps that order in a little-endian int.
     */
    public static long unsignedIntToLong(byte[] b) {
        // The 0xffL masks stop sign extension, so { 0x01, 0, 0, 0x80 } gives 0x80000001, not a
        // negative value. b needs at least four bytes.
        return (b[0] & 0xffL) | (b[1] & 0xffL) << 8 | (b[2] & 0xffL) << 16 | (b[3] & 0xffL) << 24;
    }

    /**
     * Big-endian: 0xRRGGBBAA gives { RR, GG, BB, AA }.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }
}
