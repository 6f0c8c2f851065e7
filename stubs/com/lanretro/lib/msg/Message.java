// Stand-in for the maker's module framework, which no registry serves (see README).
package com.lanretro.lib.msg;

import java.util.Map;

public class Message {
	private final Map<String, Object> map;

	public Message(Map<String, Object> map) {
		this.map = map;
	}

	public Map<String, Object> toMap() {
		return map;
	}
}
