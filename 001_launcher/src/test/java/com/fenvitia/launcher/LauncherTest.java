/*
 * Cases for the launcher whose base folder is Affliction317_cache, run on top of the shared cases
 * of LauncherJobs. They cover a first full run with a gamepack and one cache zip, and a rerun
 * where only the cache is older. They also cover the fallbacks for the client address and the base
 * folder, and which zip entries extraction drops.
 */
package com.fenvitia.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LauncherTest extends LauncherJobs {

    LauncherTest() {
        super("Affliction317_cache");
    }

    @Test
    void firstRunFetchesUnpacksSavesAndStartsTheClient() throws Exception {
        String log = update();

        assertTrue(log.contains("No local build cached."), log);
        assertFalse(log.contains("Unable to find resource"), log);
        assertTrue(Files.size(base().resolve("FunScapePS.jar")) > 0);
        assertTrue(Files.isRegularFile(base().resolve("main_file_cache.txt")));
        assertTrue(Files.isRegularFile(base().resolve("index/idx0.txt")));
        // Neither settings.dat nor the downloaded cache.zip may remain in the base folder after
        // extraction.
        assertFalse(Files.exists(base().resolve("settings.dat")));
        assertFalse(Files.exists(base().resolve("cache.zip")));
        // The recorded versions match the served configuration: gamepack 3, cache 5.
        assertEquals("{\"gamepack_version\":3,\"cache_version\":5}", StandIn.read(base().resolve("localfiles.json")));
        assertEquals("play.localhost", StandIn.client(base()));
    }

    @Test
    void olderCacheAloneIsFetchedAgain() throws Exception {
        update();
        // Lowering cache_version from 5 to 4 while gamepack stays at 3 must refetch the cache
        // alone.
        Files.writeString(base().resolve("localfiles.json"), "{\"gamepack_version\":3,\"cache_version\":4}");

        String log = update();
        assertFalse(log.contains("Preparing to grab gamepack"), log);
        assertTrue(log.contains("Preparing to grab cache"), log);
    }

    @Test
    void addressFallsBackToTheFirstArgument() throws Exception {
        // Null removes game_server_address from the served configuration, so the client must get
        // the launcher's first argument instead.
        String config = server.config("no-address.json", "game_server_address", null);
        server.finish(server.launcher(config, home, "arg.localhost"));

        assertEquals("arg.localhost", StandIn.client(base()));
    }

    @Test
    void baseFolderFallsBackToAppDataThenTheCurrentFolder() throws Exception {
        // A plain file given as user.home cannot hold the base folder, which forces the fallbacks.
        Path notAFolder = Files.createFile(home.resolve("not-a-folder"));
        Path appData = Files.createDirectory(home.resolve("appdata"));

        // First run with APPDATA set: the base folder must be created under it.
        ProcessBuilder launcher = server.launcher(server.url("missing.json"), notAFolder);
        launcher.environment().put("APPDATA", appData.toString());
        server.stopAt(launcher, "Unable to grab launcher configuration");
        assertTrue(Files.isDirectory(appData.resolve("Affliction317_cache")));

        // The same run without APPDATA, which StandIn.launcher removes, must fall back to the
        // working directory, here home, giving the same path as base().
        server.stopAt(server.launcher(server.url("missing.json"), notAFolder).directory(home.toFile()),
                "Unable to grab launcher configuration");
        assertTrue(Files.isDirectory(base()));
    }

    @Test
    void extractionSkipsEmptyEntriesSettingsAndEntriesOutsideTheFolder() throws Exception {
        // One empty stored file, settings.dat, one entry escaping with .., and one normal file;
        // only kept.txt may be written.
        String zip = server.zip("crafted.zip", Map.of("empty.txt", "", "settings.dat", "settings",
                "../outside.txt", "outside", "kept.txt", "kept"));
        String log = server.finish(server.launcher(server.config("crafted.json", "cache_zip", zip), home));

        assertEquals("kept", StandIn.read(base().resolve("kept.txt")));
        assertFalse(Files.exists(base().resolve("empty.txt")));
        assertFalse(Files.exists(base().resolve("settings.dat")));
        // home is the parent of the base folder, where ../outside.txt would land.
        assertFalse(Files.exists(home.resolve("outside.txt")), log);
        assertFalse(Files.exists(base().resolve("crafted.zip")));
    }

}
