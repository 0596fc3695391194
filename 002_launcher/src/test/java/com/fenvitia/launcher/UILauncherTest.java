/*
 * Builds a UILauncher window directly, reports progress through the two-argument report, and reads
 * the values back through report(); info must come back empty.
 */
package com.fenvitia.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UILauncherTest {

	@Test
	void reportWithoutInfoShowsTheProgressAndTextItIsGiven() {
		UILauncher launcher = new UILauncher();
		try {
			launcher.report(40, "Extracting");

			Report report = launcher.report();
			assertEquals(40, report.progress);
			assertEquals("Extracting", report.main);
			assertEquals("", report.info);
		} finally {
			// Releases the window even when an assertion fails.
			launcher.destroy();
			launcher.dispose();
		}
	}

}
