// Stand-in for the maker's module framework, which no registry serves (see README).
package com.lanretro.lib.util;

public final class Strings {
	private Strings() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
