package com.vlee.util;

/**
 * True for null or zero-length text; whitespace-only text counts as non-empty.
 */
public class Utilities {
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
