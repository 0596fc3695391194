/*
 * Cases for the launcher whose base folder is .divination_cache, which downloads five archives
 * beside its gamepack, on top of the shared cases of LauncherJobs. They check the first full run.
 * They also check that an entry escaping the base folder aborts the update, where the other
 * launcher only skips it.
 */
package com.fenvitia.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LauncherTest extends LauncherJobs {

	LauncherTest() {
		super(".divination_cache");
	}

	@Test
	void firstRunFetchesAllFiveArchivesAndStartsTheClient() throws Exception {
		String log = update();

		assertTrue(log.contains("No local build cached."), log);
		assertFalse(log.contains("Unable to find resource"), log);
		assertTrue(Files.size(base().resolve("Divination.jar")) > 0);
		// Each listed file must have been extracted from the served archives.
		for (String file : new String[] { "main_file_cache.txt", "index/idx0.txt", "readme.txt", "models.txt", "sprites.txt", "saves.txt" }) {
			assertTrue(Files.isRegularFile(base().resolve(file)), file);
		}
		assertFalse(Files.exists(base().resolve("settings.dat")));
		// No downloaded zip of any name may remain.
		try (var zips = Files.list(base()).filter(file -> file.toString().endsWith(".zip"))) {
			assertEquals(0, zips.count());
		}
		// All six versions are recorded, in this order.
		assertEquals("{\"gamepack_version\":3,\"cache_version\":5,\"file_version\":2,\"model_version\":4,\"sprites_version\":6,\"saves_version\":7}",
				StandIn.read(base().resolve("localfiles.json")));
		assertEquals("play.localhost", StandIn.client(base()));
	}

	@Test
	void extractionStopsOnAnEntryOutsideTheFolder() throws Exception {
		String zip = server.zip("crafted.zip", Map.of("../outside.txt", "outside"));
		// The served files_zip is replaced by a zip whose only entry is ../outside.txt.
		String config = server.config("crafted.json", "files_zip", zip);
		String log = server.stopAt(server.launcher(config, home), "Exception whilst attempting to grab cache. Stopping.");

		assertTrue(log.contains("Entry is outside of the target directory: ../outside.txt"), log);
		assertFalse(Files.exists(home.resolve("outside.txt")));
		// After the abort, no versions are recorded and the client is never started.
		assertFalse(Files.exists(base().resolve("localfiles.json")));
		assertFalse(log.contains("Client process made"), log);
	}

}
