// Stand-in for the maker's module framework, which no registry serves (see README).
package com.lanretro.lib.util;

public final class Exceptions {
	private Exceptions() {
	}

	/** The first non-empty message along the cause chain, else the class's simple name. */
	public static String friendlyMessage(Throwable throwable) {
		for (Throwable t = throwable; t != null; t = t.getCause()) {
			if (!Strings.isEmpty(t.getMessage())) {
				return t.getMessage();
			}
		}
		return throwable.getClass().getSimpleName();
	}
}
