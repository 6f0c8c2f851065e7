// Stand-in for the maker's module framework, which no registry serves (see README).
package com.lanretro.lib.retry;

import com.lanretro.lib.flex.FlexMap;

/** Pauses that double from retry_initial_millis up to retry_max_millis. */
public class RetryHelper {
	private final long initialMillis;
	private final long maxMillis;

	private RetryHelper(long initialMillis, long maxMillis) {
		this.initialMillis = initialMillis;
		this.maxMillis = maxMillis;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Backoff newBackoff() {
		return new Backoff();
	}

	public static class Builder {
		private long initialMillis;
		private long maxMillis;

		public Builder standardSettings(FlexMap settings) {
			initialMillis = Long.parseLong(settings.getString("retry_initial_millis", "1000"));
			maxMillis = Long.parseLong(settings.getString("retry_max_millis", "60000"));
			return this;
		}

		public RetryHelper build() {
			return new RetryHelper(initialMillis, maxMillis);
		}
	}

	public class Backoff {
		private long nextMillis = initialMillis;

		public long nextPauseMillis() {
			final long pause = Math.min(nextMillis, maxMillis);
			nextMillis = pause * 2;
			return pause;
		}
	}
}
