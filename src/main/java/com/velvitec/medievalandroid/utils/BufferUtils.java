/*
 * Copies arrays into direct, native-ordered NIO buffers rewound to position 0, or wraps byte and
 * int arrays in heap buffers. Every method returns null for a null array, and an empty array
 * yields a zero-capacity buffer.
 */
package com.velvitec.medievalandroid.utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

public class BufferUtils {
	public static FloatBuffer makeFloatBuffer(float[] arr) {
		if (arr == null) {
			return null;
		}

		// Four bytes per element, so 6 floats need 24 bytes; ints below use the same size.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(arr.length * 4);
		// The order must be set before the view is made, since asFloatBuffer takes the order in
		// effect then.
		byteBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer buffer = byteBuffer.asFloatBuffer();
		// put leaves the position at arr.length, so it is rewound next; otherwise readers would
		// see nothing remaining.
		buffer.put(arr);
		((Buffer) buffer).position(0);

		return buffer;
	}
	public static IntBuffer makeIntBuffer(int[] arr) {
		if (arr == null) {
			return null;
		}

		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(arr.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		IntBuffer buffer = byteBuffer.asIntBuffer();
		buffer.put(arr);
		((Buffer) buffer).position(0);

		return buffer;
	}
	public static LongBuffer makeLongBuffer(long[] arr) {
		if (arr == null) {
			return null;
		}

		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(arr.length * 8);
		byteBuffer.order(ByteOrder.nativeOrder());
		LongBuffer buffer = byteBuffer.asLongBuffer();
		buffer.put(arr);
		((Buffer) buffer).position(0);

		return buffer;
	}
	public static ByteBuffer makeByteBuffer(byte[] arr) {
		if (arr == null) {
			return null;
		}

		ByteBuffer buffer = ByteBuffer.allocateDirect(arr.length);
		buffer.order(ByteOrder.nativeOrder());
		buffer.put(arr);
		((Buffer) buffer).position(0);

		return buffer;
	}

	public static ByteBuffer makeMutableByteBuffer(byte[] arr) {
		if (arr == null) {
			return null;
		}
		// wrap copies nothing; the buffer shares arr, so writes through either show in the other.
		return ByteBuffer.wrap(arr);
	}
	public static IntBuffer makeMutableIntBuffer(int[] arr) {
		if (arr == null) {
			return null;
		}
		return IntBuffer.wrap(arr);
	}
}
