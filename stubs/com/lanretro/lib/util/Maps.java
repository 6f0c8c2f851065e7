// Stand-in for the maker's module framework, which no registry serves (see README).
package com.lanretro.lib.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {
	private Maps() {
	}

	/** A map of the given keys and values, in insertion order. */
	public static Map<String, Object> of(Object... keysAndValues) {
		final Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
