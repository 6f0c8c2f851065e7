// Stand-in for the maker's module framework, which no registry serves (see README).
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

/** Passes every message from primary on to secondary, in order, and ends secondary with primary. */
public class ApplicationStatusModule extends SimpleModule {
	private final Source<Message> primary;
	private final Sink<Message> secondary;

	public ApplicationStatusModule(Settings settings, Source<Message> primary, Sink<Message> secondary) {
		super(settings);
		this.primary = primary;
		this.secondary = secondary;
	}

	@Override
	protected void work() throws InterruptedException {
		for (Message message; (message = primary.take()) != null;) {
			secondary.put(message);
		}
		secondary.end();
	}
}
