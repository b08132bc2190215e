package com.selrolor.tools;

public class NumberTools {
	/** Rounds the value to the nearest multiple of step. */
	public static int round(int value, int step) {
		return Math.round(value / (float) step) * step;
	}
}
