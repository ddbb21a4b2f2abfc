package com.lannotra.murottal.abu.bakar.alshatri;

/**
 * Small helpers for comparing objects.
 */
final class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * Null-safe equality: two nulls are equal, a null and a non-null are not.
	 */
	static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
