/*
 * Copies a primitive int array into a new Integer array, keeping the order and the length.
 */
package com.drarivio.util;

/**
 * Array helpers.
 */
public final class DrarivioArrayUtils {

	private DrarivioArrayUtils() {}

	/**
	 * Boxes every element. A null array gives null, so the caller can tell "no array" apart from
	 * an empty one.
	 */
	public static Integer[] toObject(int[] array) {
		if (array == null) {
			return null;
		}
		Integer[] ret = new Integer[array.length];
		for (int i = 0; i < array.length; i++) {
			// Autoboxing: for example, {3, 7} becomes {Integer 3, Integer 7}.
			ret[i] = array[i];
		}
		return ret;
	}
}
