// Stand-in for the maker's module framework, which no registry serves (see README).
package com.lanretro.lib.app;

import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.msg.Settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A module of the framework: init once, then run until its work is done or an abnormal exit is
 * initiated, which ends run with that reason.
 */
public abstract class SimpleModule {
	private static final Logger logger = LoggerFactory.getLogger(SimpleModule.class);

	private final Map<String, AtomicLong> statistics = new ConcurrentHashMap<>();
	private volatile String abnormalExit;
	private volatile Thread runner;

	protected SimpleModule(Settings settings) {
	}

	public static String appUuid(Settings settings) {
		return FlexMap.over(settings).getRequiredString("app_uuid");
	}

	public void init() throws Exception {
	}

	/** The module's named counters. */
	public Map<String, AtomicLong> statistics() {
		return statistics;
	}

	public void initiateAbnormalExit(String reason) {
		logger.error("Abnormal exit: {}", reason);
		abnormalExit = reason;
		final Thread thread = runner;
		if (thread != null) {
			thread.interrupt();
		}
	}

	/** Runs the module's work; ends with an Exception carrying the reason after an abnormal exit. */
	public final void run() throws Exception {
		runner = Thread.currentThread();
		try {
			if (abnormalExit == null) {
				work();
			}
		} catch (InterruptedException e) {
			if (abnormalExit == null) {
				throw e;
			}
		} finally {
			runner = null;
		}
		if (abnormalExit != null) {
			throw new Exception(abnormalExit);
		}
	}

	protected abstract void work() throws Exception;
}
