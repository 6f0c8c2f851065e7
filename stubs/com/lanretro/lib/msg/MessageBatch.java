// Stand-in for the maker's module framework, which no registry serves (see README).
package com.lanretro.lib.msg;

import com.lanretro.lib.util.Json;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class MessageBatch {
	private final Collection<Map<String, Object>> data;
	private final DeferredAcknowledgement deferredAcknowledgement = new DeferredAcknowledgement();

	public MessageBatch(Collection<Map<String, Object>> data) {
		this.data = data;
	}

	public int size() {
		return data.size();
	}

	/** The messages as one JSON array, UTF-8. */
	public byte[] encode() {
		return Json.toBytes(data);
	}

	public DeferredAcknowledgement deferredAcknowledgement() {
		return deferredAcknowledgement;
	}

	/** Acknowledges the batch upstream once its delivery is confirmed. */
	public class DeferredAcknowledgement {
		private final CountDownLatch acknowledged = new CountDownLatch(1);

		public int size() {
			return MessageBatch.this.size();
		}

		public void ack() {
			acknowledged.countDown();
		}

		public void await() throws InterruptedException {
			acknowledged.await();
		}
	}
}
