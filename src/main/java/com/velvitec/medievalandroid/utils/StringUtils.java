/*
 * Formats with the US locale into one shared builder cleared on each call, so calls must not run
 * concurrently.
 */
package com.velvitec.medievalandroid.utils;

import java.util.Formatter;
import java.util.Locale;

public class StringUtils {

	private static final StringBuilder builder = new StringBuilder();
	private static final Formatter formatter = new Formatter(builder, Locale.US);

	public static String format(String format, Object... args) {
		builder.setLength(0);
		formatter.format(format, args);
		return builder.toString();
	}
}
