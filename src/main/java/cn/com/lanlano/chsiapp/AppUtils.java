/*
 * A static helper for testing strings that have no characters.
 */
package cn.com.lanlano.chsiapp;

public class AppUtils {
	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
