// Stand-in for the maker's module framework, which no registry serves (see README).
package com.lanretro.lib.queue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** An in-memory queue joining two modules, for one reader. */
public class MemoryQueue<T> implements Source<T>, Sink<T> {
	private static final Object END = new Object();

	private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

	@Override
	public void put(T item) {
		queue.add(item);
	}

	@Override
	public void end() {
		queue.add(END);
	}

	@Override
	@SuppressWarnings("unchecked")
	public T take() throws InterruptedException {
		final Object item = queue.take();
		if (item == END) {
			queue.add(END);
			return null;
		}
		return (T) item;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T poll() {
		return queue.peek() == END ? null : (T) queue.poll();
	}
}
