/*
 * Both levels print the message the same way, to standard output.
 */
package com.vlee.util;

public class Log {
	public static void printDebug(String message) {
		System.out.println(message);
	}

	public static void printVerbose(String message) {
		System.out.println(message);
	}
}
