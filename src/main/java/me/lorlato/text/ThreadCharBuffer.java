/*
 * Gives each thread its own 1024-char scratch array, made on first get.
 */
package me.lorlato.text;

final class ThreadCharBuffer extends ThreadLocal<char[]> {

	@Override
	protected final char[] initialValue() {
		return new char[1024];
	}	
}
