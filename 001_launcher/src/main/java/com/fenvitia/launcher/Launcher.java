/*
 * Prepares and starts a game client. main picks a writable base directory, opens a progress window
 * and loads a remote configuration. It then compares the configuration's gamepack and cache
 * versions with the versions recorded in localfiles.json, and fetches each outdated part into that
 * directory. If anything was fetched, it writes the new versions back, launches the client jar as
 * a separate java process and halts. Every step reports to one UILauncher window, and any failure
 * stops main early with its message left on screen.
 */
package com.fenvitia.launcher;

import com.fenvitia.launcher.config.Config;
import com.fenvitia.launcher.util.FileGrabber;
import com.fenvitia.launcher.util.JsonConfigGrabber;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Launcher {
    
    private static final Logger log = LoggerFactory.getLogger(Launcher.class);

    /**
     * Compared with the remote launcher_version, and a higher remote number stops main before
     * anything is downloaded.
     */
    public static final int VERSION = 1;
    private static final String DIRECTORY_NAME = "Affliction317_cache";

    private static final String[] SUBTEXT = { "(Hi)" };

    public static void main(final String[] args) {
        log.info("BadouScape launcher started (version: {})", VERSION);
        log.info("OS: {}.", System.getProperty("os.name"));
        log.info("Java Version: {}.", System.getProperty("java.version"));

        // This runs before the window opens, and if no candidate directory can be used it throws
        // an AssertionError that main does not catch.
        Path baseDirectory = findSuitableBaseDirectory();

        log.info("Base directory choosen: '{}'", baseDirectory);
        
        UILauncher launcher = new UILauncher();
        // The subtitle is picked at random, and with the single entry in SUBTEXT the choice is
        // always the same.
        launcher.report(0, "Fetching resource configuration.", SUBTEXT[new Random().nextInt(SUBTEXT.length)]);
        
        // Fetch our remote configuration.
        Config config;
        try {
            // The launcher.config system property overrides the built-in address. A malformed
            // address raises MalformedURLException, an IOException, so it takes the same stop path
            // as a failed load.
            URL url = new URL(System.getProperty("launcher.config", "https://dl.dropboxusercontent.com/s/XXXXXXXXXXXXXXX/launcherconfig.json"));
            JsonConfigGrabber configGrabber = new JsonConfigGrabber(url);
            config = configGrabber.load();
            log.info("Configuration found: '{}'", url);
        } catch (IOException ex) {
            log.error("Unable to grab launcher configuration. Stopping...", ex);
            launcher.report(0, "Unable to fetch launcher configuration", "Try again, or report on the forum.");
            return;
        }
        
        // Check the latest launcher version
        int latestVersionAvailable = Integer.parseInt(config.get("launcher_version"));
        // Only a strictly higher remote version blocks, so an equal or lower one lets the launcher
        // continue.
        if (latestVersionAvailable > VERSION) {
            log.error("Launcher is outdated (latest: {}, current: {}).", latestVersionAvailable, VERSION);
            log.error("Download an updated version");
            launcher.report(0, "Launcher is outdated", "Download an updated version.");
            return;
        }
        
        // Parse our data from the configuration.
        int latestCacheVersion = Integer.parseInt(config.get("cache_version"));
        // As with launcher_version, parseInt throws an uncaught NumberFormatException if a value
        // is not an integer.
        int latestGamepackVersion = Integer.parseInt(config.get("gamepack_version"));

        // -1 forces both downloads below, and it stays if localfiles.json is missing, unreadable
        // or not a JSON object.
        int localCacheVersion = -1;
        int localGamepackVersion = -1;

        boolean updated = false;
        
        launcher.report(0, "Checking local resources.", "An update might not be needed.");
        
        // Read our local data.
        try (Reader reader = new InputStreamReader(Files.newInputStream(baseDirectory.resolve("localfiles.json")))) {
            JsonElement element = new JsonParser().parse(reader);
            
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                
                // A missing key makes get return null and getAsInt throw NullPointerException,
                // which is caught below as a RuntimeException. Values already read are kept, so if
                // cache_version reads as 5 but gamepack_version is absent, only the gamepack is
                // fetched again.
                localCacheVersion = object.get("cache_version").getAsInt();
                localGamepackVersion = object.get("gamepack_version").getAsInt();
            }
        } catch (NoSuchFileException e) {
            log.info("No local build cached.");
            launcher.report(0, "No local resources found.", "Don't worry - this is what the launcher is for!");
        } catch (IOException | RuntimeException e) {
            log.warn("Failed to read local build cache", e);
        }

        // Check if we need to update the gamepack, then the cache.
        if (localGamepackVersion == -1 || localGamepackVersion < latestGamepackVersion) {
            // For example, local 3 against remote 4 downloads, while local 4 or 5 skips. A failure
            // here or in the cache download returns before localfiles.json is rewritten.
            log.trace("Downloading latest gamepack (version: {}, current: {})", latestGamepackVersion, localGamepackVersion);

            String gamepackUrl = config.get("gamepack_jar");

            log.info("Preparing to grab gamepack from '{}'", gamepackUrl);
            launcher.report(0, "Preparing to download gamepack", "From: " + gamepackUrl);

            try {
                URL url = new URL(gamepackUrl);

                // This is the same FunScapePS.jar path that the client command launches later.
                FileGrabber fileGrabber = new FileGrabber(url, baseDirectory.resolve("FunScapePS.jar"));
                fileGrabber.download(launcher, "gamepack", false);
                
                // Mark that we have updated the build.
                updated = true;
            } catch (IOException e) {
                log.error("Exception whilst attempting to grab gamepack. Stopping.", e);
                launcher.report(0, "Failed to download gamepack", "Try again, or report on the forum.");
                return;
            }
        }

        if (localCacheVersion == -1 || localCacheVersion < latestCacheVersion) {
            log.trace("Downloading latest cache (version: {}, current: {})", latestCacheVersion, localCacheVersion);

            String cacheUrl = config.get("cache_zip");

            log.info("Preparing to grab cache from '{}'", cacheUrl);

            try {
                URL url = new URL(cacheUrl);

                FileGrabber fileGrabber = new FileGrabber(url, baseDirectory.resolve("cache.zip"));
                fileGrabber.download(launcher, "cache", true);
                
                // Mark that we have updated the build.
                updated = true;
            } catch (IOException e) {
                log.error("Exception whilst attempting to grab cache. Stopping.", e);
                launcher.report(0, "Failed to download cache", "Try again, or report on the forum.");
                return;
            }
        }
        
        if (updated) {
            JsonObject buildInfo = new JsonObject();
            // Records the remote numbers for both parts, including a part that was already
            // current, so the next run compares against these.
            buildInfo.addProperty("gamepack_version", latestGamepackVersion);
            buildInfo.addProperty("cache_version", latestCacheVersion);
            
            Gson gson = new Gson();
            
            launcher.report(100, "Saving build information", "Download will not be necessary until next update!");
            
            try (BufferedWriter writer = Files.newBufferedWriter(baseDirectory.resolve("localfiles.json"))) {
                gson.toJson(buildInfo, writer);
            } catch (IOException e) {
                log.warn("Failed to write cached build", e);
            }
        }

        launcher.report(100, "Starting client.", "All OK.");
        
        // The default given to getOrDefault is the first command-line argument, or "localhost"
        // when main received none.
        String serverAddress = config.getOrDefault("game_server_address", args.length == 0 ? "localhost" : args[0]);

        List<String> command = new ArrayList<>();
        // Runs the java found on the system path with a 256 MB initial heap and a 1052 MB maximum
        // heap, and passes the server address as the client's argument.
        command.add("java");
        command.add("-Xms256M");
        command.add("-Xmx1052M");
        command.add("-jar");
        command.add(baseDirectory.resolve("FunScapePS.jar").toString());
        command.add(serverAddress);

        ProcessBuilder processBuilder = new ProcessBuilder(command);

        try {
            processBuilder.start();
            log.info("Client process made. Quitting.");
        } catch (IOException e) {
            log.error("Exception thrown by process builder", e);
            launcher.report(0, "Unable to start client!", "Launch failed - please report on forum.");
            return;
        }
        
        launcher.destroy();
        // halt ends this JVM at once without running shutdown hooks, while the started client
        // keeps running as its own process.
        Runtime.getRuntime().halt(0);
    }

    /**
     * Tries the home directory, then APPDATA when that variable is set, then the working
     * directory, each under DIRECTORY_NAME, and returns the first that exists as a directory or
     * can be created.
     */
    private static Path findSuitableBaseDirectory() {
        String appData = System.getenv("APPDATA");
        String userHome = System.getProperty("user.home");

        Path result;

        if ((result = findDirectory(userHome, DIRECTORY_NAME)) != null) {
            return result;
        }

        log.info("Failed to set up base directory in UserHome. Skipping...");

        if (appData != null && (result = findDirectory(appData, DIRECTORY_NAME)) != null) {
            return result;
        }

        log.info("Failed to set up base directory in AppData. Skipping...");

        if ((result = findDirectory(DIRECTORY_NAME)) != null) {
            return result;
        }

        log.info("Failed to set up base directory in current location. Skipping...");

        throw new AssertionError("Unable to find a suitable base directory.");
    }

    /**
     * An existing non-directory at the absolute path yields null, so the caller tries the next
     * candidate. A missing path is created with its parents, and a creation failure is logged and
     * also yields null.
     */
    private static Path findDirectory(String first, String... more) {
        Path path = Paths.get(first, more).toAbsolutePath();

        if (Files.exists(path)) {
            if (Files.isDirectory(path)) {
                log.info("Directory already exists: '{}'", path);
                return path;
            }
            return null;
        }

        try {
            log.info("Creating directory: '{}'", path);
            return Files.createDirectories(path);
        } catch (IOException ex) {
            log.warn("Failed to create directories '{}'", path, ex);
            return null;
        }
    }
    
}
