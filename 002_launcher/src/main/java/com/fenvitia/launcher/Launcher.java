/*
 * Runs one launch: it fetches a remote JSON config, stops if a newer launcher version is listed,
 * then compares six component versions against the localfiles.json record kept in a base
 * directory. Every component that is missing or older is downloaded through FileGrabber, and the
 * record is rewritten only when something was downloaded. It then starts the client jar in a
 * separate java process and halts this JVM. Each stage posts a message to the UILauncher window
 * through report, and any download or config failure returns early with an error message left on
 * screen.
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
	/**
	 * Local version of the launcher.
	 */
	public static final int VERSION = 1;
	/**
	 * Directory created under whichever candidate root findSuitableBaseDirectory accepts first.
	 */
	private static final String DIRECTORY_NAME = ".divination_cache";
	private static final String[] SUBTEXT = { "(Hi)", };
	private static final Logger log = LoggerFactory.getLogger(Launcher.class);
	UILauncher launcher = new UILauncher();

	public static void main(String[] args) {
			
			log.info("BadouScape launcher started (version: {})", VERSION);
			log.info("OS: {}.", System.getProperty("os.name"));
			log.info("Java Version: {}.", System.getProperty("java.version"));

			// Initialize directories.
			Path baseDirectory = findSuitableBaseDirectory();
			log.info("Base directory choosen: '{}'", baseDirectory);

			// Start rendering the progress bar.
			UILauncher launcher = new UILauncher();
			// nextInt(SUBTEXT.length) picks an index in [0, length), so with the single entry it
			// is always 0.
			launcher.report(0, "Fetching resource configuration.", SUBTEXT[new Random().nextInt(SUBTEXT.length)]);

			// Fetch the config for this launch.
			Config config;
			try {
				// The launcher.config system property overrides the default; a malformed URL
				// throws MalformedURLException, an IOException subclass, so it ends in the catch
				// below.
				URL url = new URL(System.getProperty("launcher.config", "https://files.example/launcherconfig.json"));
				JsonConfigGrabber configGrabber = new JsonConfigGrabber(url);
				config = configGrabber.load();
				log.info("Configuration found: '{}'", url);
			} catch (IOException ex) {
				log.error("Unable to grab launcher configuration. Stopping...", ex);
				launcher.report(0, "Unable to fetch launcher configuration", "Try again, or report on the forum.");
				// Returning leaves the frame open showing this message; it closes the process when
				// the user closes it (EXIT_ON_CLOSE).
				return;
			}

			// Ensure we are still up to date.
			int latestVersionAvailable = Integer.parseInt(config.get("launcher_version"));
			// Only a strictly newer remote version stops the launch; e.g. latest 2 against VERSION
			// 1 stops, while 1 or 0 continues.
			if (latestVersionAvailable > VERSION) {
				log.error("Launcher is outdated (latest: {}, current: {}).", latestVersionAvailable, VERSION);
				log.error("Download an updated version");
				launcher.report(0, "Launcher is outdated", "Download an updated version.");
				return;
			}

			int latestCacheVersion = Integer.parseInt(config.get("cache_version"));
			int latestFileVersion = Integer.parseInt(config.get("file_version"));
			int latestModelVersion = Integer.parseInt(config.get("model_version"));
			int latestSpritesVersion = Integer.parseInt(config.get("sprites_version"));
			int latestSavesVersion = Integer.parseInt(config.get("saves_version"));
			int latestGamepackVersion = Integer.parseInt(config.get("gamepack_version"));

			// Get the local build info.
			int localCacheVersion = -1;
			int localGamepackVersion = -1;
			int localFileVersion = -1;
			int localModelVersion = -1;
			int localSpritesVersion = -1;
			int localSavesVersion = -1;
			boolean updated = false;
			launcher.report(0, "Checking local resources.", "An update might not be needed.");
			try (Reader reader = new InputStreamReader(Files.newInputStream(baseDirectory.resolve("localfiles.json")))) {
				// Attempt to parse the JSON.
				JsonElement el = new JsonParser().parse(reader);
				if (el.isJsonObject()) {

					JsonObject obj = el.getAsJsonObject();
					// A missing key makes obj.get return null and the getAsInt call throw
					// NullPointerException, caught at the multi-catch; fields read before it keep
					// their values, e.g. if file_version is missing, cache stays read while the
					// other four stay -1.
					localCacheVersion = obj.get("cache_version").getAsInt();
					localFileVersion = obj.get("file_version").getAsInt();
					localModelVersion = obj.get("model_version").getAsInt();
					localSpritesVersion = obj.get("sprites_version").getAsInt();
					localSavesVersion = obj.get("saves_version").getAsInt();
					localGamepackVersion = obj.get("gamepack_version").getAsInt();
				
				}
			} catch (NoSuchFileException ex) {
				log.info("No local build cached.");
				launcher.report(0, "No local resources found.", "Don't worry - this is what the launcher is for!");
			} catch (IOException | RuntimeException ex) {
				log.warn("Failed to read local build cache", ex);
			}

			// The local cache doesn't exist or we don't match the version, download.
			if (localGamepackVersion == -1 || localGamepackVersion < latestGamepackVersion) {
				log.trace("Downloading latest gamepack (version: {}, current: {})", latestGamepackVersion, localGamepackVersion);
				String gamepackUrl = config.get("gamepack_jar");
				log.info("Preparing to grab gamepack from '{}'", gamepackUrl);
				launcher.report(0, "Preparing to download ", "GamePack");
				try {
					URL url = new URL(gamepackUrl);
					// Saved as Divination.jar, the same path the client command launches at the
					// end.
					FileGrabber fileGrabber = new FileGrabber(url, baseDirectory.resolve("Divination.jar"));
					fileGrabber.download(launcher, "gamepack", false);
					updated = true;
				} catch (IOException ex) {
					log.error("Exception whilst attempting to grab gamepack. Stopping.", ex);
					launcher.report(0, "Failed to download gamepack", "Try again, or report on the forum.");
					// Returning here skips the build info write, so the next run retries this
					// download.
					return;
				}
			}

			// The local cache doesn't exist or we don't match the version, download.
			if (localCacheVersion == -1 || localCacheVersion < latestCacheVersion) {
				log.trace("Downloading latest cache (version: {}, current: {})", latestCacheVersion, localCacheVersion);
				String cacheUrl = config.get("cache_zip");
				log.info("Preparing to grab cache from '{}'", cacheUrl);
				try {
					URL url = new URL(cacheUrl);
					FileGrabber fileGrabber = new FileGrabber(url, baseDirectory.resolve("cache.zip"));
					fileGrabber.download(launcher, "cache", true);
					updated = true;
				} catch (IOException ex) {
					log.error("Exception whilst attempting to grab cache. Stopping.", ex);
					launcher.report(0, "Failed to download cache", "Try again, or report on the forum.");
					return;
				}
			} 
			
			// The local cache doesn't exist or we don't match the version, download.
			if (localFileVersion == -1 || localFileVersion < latestFileVersion) {
				log.trace("Downloading latest cache (version: {}, current: {})", latestFileVersion, localFileVersion);
				String cacheUrl = config.get("files_zip");
				log.info("Preparing to grab cache from '{}'", cacheUrl);
				try {
					URL url = new URL(cacheUrl);
					FileGrabber fileGrabber = new FileGrabber(url, baseDirectory.resolve("file.zip"));
					fileGrabber.download(launcher, "file", true);
					updated = true;
				} catch (IOException ex) {
					log.error("Exception whilst attempting to grab cache. Stopping.", ex);
					launcher.report(0, "Failed to download cache", "Try again, or report on the forum.");
					return;
				}
			}
			
			// The local cache doesn't exist or we don't match the version, download.
			if (localModelVersion == -1 || localModelVersion < latestModelVersion) {
				log.trace("Downloading latest cache (version: {}, current: {})", latestModelVersion, localModelVersion);
				String cacheUrl = config.get("models_zip");
				log.info("Preparing to grab cache from '{}'", cacheUrl);
				try {
					URL url = new URL(cacheUrl);
					FileGrabber fileGrabber = new FileGrabber(url, baseDirectory.resolve("model.zip"));
					fileGrabber.download(launcher, "model", true);
					updated = true;
				} catch (IOException ex) {
					log.error("Exception whilst attempting to grab cache. Stopping.", ex);
					launcher.report(0, "Failed to download cache", "Try again, or report on the forum.");
					return;
				}
			}

			// The local cache doesn't exist or we don't match the version, download.
			if (localSpritesVersion == -1 || localSpritesVersion < latestSpritesVersion) {
				log.trace("Downloading latest cache (version: {}, current: {})", latestSpritesVersion, localSpritesVersion);
				String cacheUrl = config.get("sprites_zip");
				log.info("Preparing to grab cache from '{}'", cacheUrl);
				try {
					URL url = new URL(cacheUrl);
					FileGrabber fileGrabber = new FileGrabber(url, baseDirectory.resolve("sprites.zip"));
					fileGrabber.download(launcher, "sprites", true);
					updated = true;
				} catch (IOException ex) {
					log.error("Exception whilst attempting to grab cache. Stopping.", ex);
					launcher.report(0, "Failed to download cache", "Try again, or report on the forum.");
					return;
				}
			}
			
			// The local cache doesn't exist or we don't match the version, download.
			if (localSavesVersion == -1 || localSavesVersion < latestSavesVersion) {
				log.trace("Downloading latest cache (version: {}, current: {})", latestSavesVersion, localSavesVersion);
				String cacheUrl = config.get("saves_zip");
				log.info("Preparing to grab cache from '{}'", cacheUrl);
				try {
					URL url = new URL(cacheUrl);
					FileGrabber fileGrabber = new FileGrabber(url, baseDirectory.resolve("saves.zip"));
					fileGrabber.download(launcher, "save", true);
					updated = true;
				} catch (IOException ex) {
					log.error("Exception whilst attempting to grab cache. Stopping.", ex);
					launcher.report(0, "Failed to download cache", "Try again, or report on the forum.");
					return;
				}
			}
			
			// Write the new build info.
			if (updated) {
				JsonObject buildInfo = new JsonObject();
				buildInfo.addProperty("gamepack_version", latestGamepackVersion);
				buildInfo.addProperty("cache_version", latestCacheVersion);
				buildInfo.addProperty("file_version", latestFileVersion);
				buildInfo.addProperty("model_version", latestModelVersion);
				buildInfo.addProperty("sprites_version", latestSpritesVersion);
				buildInfo.addProperty("saves_version", latestSavesVersion);
				Gson gson = new Gson();
				launcher.report(100, "Saving build information", "Download will not be necessary until next update!");
				try (BufferedWriter writer = Files.newBufferedWriter(baseDirectory.resolve("localfiles.json"))) {
					gson.toJson(buildInfo, writer);
				} catch (IOException ex) {
					// A failed write is only logged, so the next run sees the old record and
					// downloads again.
					log.warn("Failed to write cached build", ex);
				}
			}

			// Start the actual process.
			launcher.report(100, "Starting client.", "All OK.");

			// args[0], or localhost when no arguments are given, is the fallback handed to
			// config.getOrDefault.
			String serverAddress = config.getOrDefault("game_server_address", args.length == 0 ? "localhost" : args[0]);

			List<String> command = new ArrayList<>();
			// "java" is looked up by the operating system, not taken from the JVM running this
			// launcher.
			command.add("java");
			command.add("-Xms256M");
			command.add("-Xmx1052M");
			command.add("-jar");
			command.add(baseDirectory.resolve("Divination.jar").toString());
			command.add(serverAddress);
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			
			try {
				// start returns once the process is spawned and does not wait for the client.
				processBuilder.start();
				log.info("Client process made. Quitting.");
			} catch (IOException ex) {
				log.error("Exception thrown by process builder", ex);
				launcher.report(0, "Unable to start client!", "Launch failed - please report on forum.");
				return;
			}

			launcher.destroy();
			// halt ends the JVM at once without running shutdown hooks, so the Swing threads kept
			// alive by the frame do not hold the launcher open.
			Runtime.getRuntime().halt(0);
		
	}

	/**
	 * Tries the user home, then APPDATA, then the working directory, returning the first that
	 * exists as a directory or can be created; if all fail it throws AssertionError, which main
	 * does not catch.
	 */
	private static Path findSuitableBaseDirectory() {
		// Try out a directory.
		Path result;
		String appData = System.getenv("APPDATA");
		String userHome = System.getProperty("user.home");

		if ((result = findDirectory(userHome, DIRECTORY_NAME)) != null) {
			return result;
		} else {
			log.info("Failed to set up base directory in UserHome. Skipping...");
		}

		// APPDATA is unset on systems that lack it, so this step is skipped there.
		if (appData != null) {
			if ((result = findDirectory(appData, DIRECTORY_NAME)) != null) {
				return result;
			}
		}
		log.info("Failed to set up base directory in AppData. Skipping...");

		// Relative path, made absolute against the working directory by findDirectory.
		if ((result = findDirectory(DIRECTORY_NAME)) != null) {
			return result;
		} else {
			log.info("Failed to set up base directory in current location. Skipping...");
		}

		throw new AssertionError("Unable to find a suitable base directory.");
	}

	/**
	 * Returns the absolute path when it already is a directory or was created, and null when a
	 * non-directory sits there or creation fails.
	 */
	private static Path findDirectory(String first, String... more) {
		Path path = Paths.get(first, more).toAbsolutePath();
		if (Files.exists(path)) {
			if (Files.isDirectory(path)) {
				log.info("Directory already exists: '{}'", path);
			} else {
				return null;
			}
		} else {
			try {
				log.info("Creating directory: '{}'", path);
				// createDirectories also creates any missing parent directories.
				path = Files.createDirectories(path);
			} catch (IOException ex) {
				log.warn("Failed to create directories '{}'", path, ex);
				return null;
			}
		}

		return path;
	}

}
