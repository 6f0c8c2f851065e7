// Stand-in for the maker's module framework, which no registry serves (see README).
package com.lanretro.lib.stats;

import com.lanretro.lib.msg.Settings;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** Counts the messages whose delivery is confirmed, as the counter "successful". */
public class ForwarderStatistics {
	private AtomicLong successful;

	public ForwarderStatistics(Settings settings) {
	}

	public void register(Map<String, AtomicLong> statistics) {
		successful = statistics.computeIfAbsent("successful", key -> new AtomicLong());
	}

	public void successful(int count) {
		successful.addAndGet(count);
	}
}
