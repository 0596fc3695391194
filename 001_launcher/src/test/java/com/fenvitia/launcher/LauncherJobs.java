/*
 * Shared JUnit 5 cases that each subclass runs against its own launcher; subclasses differ only in
 * the base folder name they pass in. One StandIn server is started per test class over a
 * class-wide temporary folder and killed after the last test. Each test gets a fresh home folder,
 * so tests share the served files but never one another's downloads. A test starts the launcher as
 * a child process through the server helper, either run until it exits or stopped once a line
 * appears in its log. It then checks that log and the files left under the base folder.
 */
package com.fenvitia.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that both launchers do alike, each run through the launcher on the
 * class path against the stand-in file server; each launcher's LauncherTest extends it.
 */
abstract class LauncherJobs {

    /**
     * Static, so there is one folder for the whole class; the server started in startServer serves
     * from it and must outlive every test.
     */
    @TempDir
    static Path work;

    static StandIn server;

    /**
     * An instance field, so each test gets a new folder; it is passed to the launcher as
     * user.home.
     */
    @TempDir
    Path home;

    private final String directory;

    LauncherJobs(final String directory) {
        this.directory = directory;
    }

    @BeforeAll
    static void startServer() throws Exception {
        server = new StandIn(work);
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    /**
     * The folder the launcher is expected to use, for example home/Affliction317_cache for the
     * first launcher.
     */
    Path base() {
        return home.resolve(directory);
    }

    /**
     * Runs the launcher with the unchanged served configuration until it exits with status 0, and
     * returns its log.
     */
    String update() throws Exception {
        return server.finish(server.launcher(server.url("launcherconfig.json"), home));
    }

    @Test
    void nextRunWithTheSameVersionsDownloadsNothing() throws Exception {
        // The first run fills the cache; deleting the address record makes StandIn.client wait for
        // the second run's client instead of reading the old file.
        update();
        Files.delete(base().resolve("client-address.txt"));

        String log = update();
        assertFalse(log.contains("Preparing to grab"), log);
        assertEquals("play.localhost", StandIn.client(base()));
    }

    @Test
    void unreadableLocalBuildIsFetchedAgain() throws Exception {
        Files.createDirectories(base());
        // Two broken caches: truncated JSON, and a complete object without cache_version; each
        // must be reported as unreadable and replaced.
        for (String build : new String[] { "{\"gamepack_version\":3,", "{\"gamepack_version\":3}" }) {
            Files.writeString(base().resolve("localfiles.json"), build);

            String log = update();
            assertTrue(log.contains("Failed to read local build cache"), log);
            assertTrue(StandIn.read(base().resolve("localfiles.json")).contains("\"cache_version\":5"), build);
        }
    }

    @Test
    void extractionWritesFilesUnderAStreamedFolderEntry() throws Exception {
        // StandIn.zip streams the folder entry with its size unknown, and extraction must still
        // write the file inside it.
        String zip = server.zip("streamed.zip", Map.of("folder/", "", "folder/inside.txt", "inside"));
        server.finish(server.launcher(server.config("streamed.json", "cache_zip", zip), home));

        assertEquals("inside", StandIn.read(base().resolve("folder/inside.txt")));
    }

    @Test
    void outdatedLauncherStopsBeforeAnyDownload() throws Exception {
        String config = server.config("outdated.json", "launcher_version", "2");
        // An outdated launcher keeps its window open instead of exiting, so wait for the line
        // LauncherWindow prints.
        String log = server.stopAt(server.launcher(config, home), "Window shows:");

        assertTrue(log.contains("Launcher is outdated (latest: 2, current: 1)."), log);
        assertTrue(log.contains("Window shows: Launcher is outdated / Download an updated version."), log);
        // Files.list throws if the folder is absent, so this also requires the base folder to be
        // created but left empty.
        try (var files = Files.list(base())) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void unreachableConfigurationStopsTheLauncher() throws Exception {
        // missing.json is not served, so the server answers 404.
        String log = server.stopAt(server.launcher(server.url("missing.json"), home), "Unable to grab launcher configuration");

        assertFalse(log.contains("Preparing to grab"), log);
        try (var files = Files.list(base())) {
            assertEquals(0, files.count());
        }
    }

}
