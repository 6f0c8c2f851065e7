// Stand-in for the maker's module framework, which no registry serves (see README).
package com.lanretro.lib.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.util.Map;

public final class Json {
	private static final ObjectMapper mapper = new ObjectMapper();

	private Json() {
	}

	public static byte[] toBytes(Object value) {
		try {
			return mapper.writeValueAsBytes(value);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Reads one JSON object. */
	public static Map<String, Object> parseObject(String json) throws JsonProcessingException {
		return mapper.readValue(json, new TypeReference<Map<String, Object>>() { });
	}
}
