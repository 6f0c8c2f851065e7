// Stand-in for the maker's module framework, which no registry serves (see README).
package com.lanretro.lib.queue;

public interface Source<T> {
	/** Waits for the next item; null once the source has ended. */
	T take() throws InterruptedException;

	/** The next item if one is waiting, else null. */
	T poll();
}
