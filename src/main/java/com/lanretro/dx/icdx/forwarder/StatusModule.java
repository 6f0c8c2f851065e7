/*
 * Status module for this forwarder; it passes settings, the primary source and the secondary sink
 * unchanged to ApplicationStatusModule and adds nothing.
 */
package com.lanretro.dx.icdx.forwarder;

import com.lanretro.lib.app.ApplicationStatusModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

public class StatusModule extends ApplicationStatusModule {

	public StatusModule(Settings settings, Source<Message> primary, Sink<Message> secondary) {
		super(settings, primary, secondary);
	}

}
