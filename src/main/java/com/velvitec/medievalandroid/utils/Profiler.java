/*
 * Times start to stop in wall-clock milliseconds and logs it; report before any stop shows 0ms.
 */
package com.velvitec.medievalandroid.utils;

public class Profiler {
	private long time;
	private long delta;
	
	public void start() {
		time = System.currentTimeMillis();
	}
	
	public void stop() {
		delta = System.currentTimeMillis() - time;
	}
	
	public void report(String msg) {
		LogUtils.d(msg + " : " + delta + "ms");
	}
}
