// Stand-in for the maker's module framework, which no registry serves (see README).
package com.lanretro.lib.event;

public enum Severity {
	Info(1);

	public final int value;

	Severity(int value) {
		this.value = value;
	}
}
