// Stand-in for the maker's module framework, which no registry serves (see README).
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Takes what is waiting in the source in batches, forwards each one and, once the source has
 * ended, waits until every forwarded batch is acknowledged.
 */
public abstract class ForwarderModule extends SimpleModule {
	private static final int BATCH_SIZE = 100;

	private final Source<Message> source;

	protected ForwarderModule(Settings settings, Source<Message> source) {
		super(settings);
		this.source = source;
	}

	protected abstract void forward(MessageBatch messageBatch) throws InterruptedException;

	@Override
	protected void work() throws InterruptedException {
		final List<MessageBatch.DeferredAcknowledgement> forwarded = new ArrayList<>();
		for (Message message; (message = source.take()) != null;) {
			final List<Map<String, Object>> data = new ArrayList<>();
			do {
				data.add(message.toMap());
			} while (data.size() < BATCH_SIZE && (message = source.poll()) != null);
			final MessageBatch batch = new MessageBatch(data);
			forwarded.add(batch.deferredAcknowledgement());
			forward(batch);
		}
		for (MessageBatch.DeferredAcknowledgement acknowledgement : forwarded) {
			acknowledgement.await();
		}
	}
}
