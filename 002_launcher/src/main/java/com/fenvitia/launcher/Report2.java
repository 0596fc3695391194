/*
 * Immutable two-field holder that UILauncher converts into a Report with empty info text.
 */
package com.fenvitia.launcher;

public class Report2 {

	public static Report2 as(int progress, String main) {
		return new Report2(progress, main);
	}

	final int progress;
	final String main;

	private Report2(int progress, String main) {
		this.progress = progress;
		this.main = main;
	}

}
