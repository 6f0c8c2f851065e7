// Stand-in for the maker's module framework, which no registry serves (see README).
package com.lanretro.lib.flex;

import com.lanretro.lib.util.Strings;

import java.util.Map;

/** Typed reads of a settings map. */
public class FlexMap {
	private final Map<String, ?> map;

	private FlexMap(Map<String, ?> map) {
		this.map = map;
	}

	public static FlexMap over(Map<String, ?> map) {
		return new FlexMap(map);
	}

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String defaultValue) {
		final Object value = map.get(key);
		return value == null ? defaultValue : value.toString();
	}

	public String getRequiredString(String key) {
		final String value = getString(key);
		if (Strings.isEmpty(value)) {
			throw new IllegalArgumentException("Missing required setting: " + key);
		}
		return value;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return Boolean.parseBoolean(getString(key, String.valueOf(defaultValue)));
	}

	@SuppressWarnings("unchecked")
	public FlexMap getFlexMap(String key) {
		final Object value = map.get(key);
		return value == null ? null : new FlexMap((Map<String, ?>) value);
	}
}
