// Stand-in for the maker's module framework, which no registry serves (see README).
package com.lanretro.lib.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** This machine's name and address. */
public final class Localhost {
	public static final String hostname;
	public static final String address;

	static {
		InetAddress localhost;
		try {
			localhost = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			localhost = InetAddress.getLoopbackAddress();
		}
		hostname = localhost.getHostName();
		address = localhost.getHostAddress();
	}

	private Localhost() {
	}
}
