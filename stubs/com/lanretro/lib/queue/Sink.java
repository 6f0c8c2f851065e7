// Stand-in for the maker's module framework, which no registry serves (see README).
package com.lanretro.lib.queue;

public interface Sink<T> {
	void put(T item);

	/** No item follows. */
	void end();
}
