/*
 * Wraps one shared static Random and returns the absolute value of its next int.
 */
package com.velvitec.medievalandroid.objects;

import java.util.Random;

public class Rand {
	static Random rand = new Random();
	
	public static int rand() {
		return Math.abs(rand.nextInt());
	}
}
