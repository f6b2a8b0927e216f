/*
 * Bit-trick tests and rounding for powers of two.
 */
package com.velvitec.medievalandroid.utils;

public class MathUtils {
	
	public static int nextPowerOfTwo(int value) {
		if(value == 0) {
			return 1;
		}

		// Find the next power of 2
		if ((value & (value-1)) != 0)
		{
			// Copying the top set bit into every lower bit turns 5 (101) into 7 (111), and adding
			// 1 gives 8.
			value = value | (value >> 1);
			value = value | (value >> 2);
			value = value | (value >> 4);
			value = value | (value >> 8);
			value = value | (value >> 16);
			value = value + 1;
		}

		return value;

	}
	
	public static boolean isPowerOfTwo(int value) {
		return value != 0 && (value&(value-1)) == 0;
	}

}
