// Stand-in for the maker's module framework, which no registry serves (see README).
package com.lanretro.lib.msg;

import java.util.LinkedHashMap;
import java.util.Map;

/** The settings map, as read from a JSON object. */
public class Settings extends LinkedHashMap<String, Object> {
	public Settings(Map<String, Object> settings) {
		super(settings);
	}
}
