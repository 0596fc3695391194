package com.fenvitia.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: starts the stand-in file server of stubs/ on a free port, and runs
 * a launcher's main in a child JVM against it, the way a user starts a launcher.
 */
final class StandIn implements AutoCloseable {

    /**
     * Resolved against the working directory, so the tests must run from a folder beside stubs.
     */
    private static final Path SERVE = Paths.get("..", "stubs", "serve.sh").toAbsolutePath().normalize();

    private final Path work;
    private final int port;
    private final Process server;
    private int launches;

    StandIn(final Path work) throws Exception {
        this.work = work;
        // Port 0 lets the system choose a free port; the socket is closed so the server can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path log = work.resolve("server.log");
        // Its output goes to server.log, which await polls for the "Serving" line.
        server = new ProcessBuilder("bash", SERVE.toString(), String.valueOf(port), work.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        await(() -> read(log).contains("Serving"), "the stand-in server to start: " + log);
    }

    String url(final String file) {
        return "https://localhost:" + port + "/" + file;
    }

    Path www(final String file) {
        return work.resolve("www").resolve(file);
    }

    /** Serves the stand-in configuration with one key set, or removed where value is null; returns its URL. */
    String config(final String file, final String key, final String value) throws IOException {
        // Always starts from the default configuration, so each variant differs from it in exactly
        // one key.
        JsonObject json = JsonParser.parseString(read(www("launcherconfig.json"))).getAsJsonObject();
        if (value == null) {
            json.remove(key);
        } else {
            json.addProperty(key, value);
        }
        Files.writeString(www(file), json.toString());
        return url(file);
    }

    /**
     * Serves a zip of the given entries, an empty content stored as an empty entry, and a folder
     * entry (its name ending in /) streamed with its size unknown; returns its URL.
     */
    String zip(final String file, final Map<String, String> entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(www(file)))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                // STORED entries need size and CRC set before putNextEntry; the CRC of zero bytes
                // is 0. Folder and other entries stay deflated, their sizes written after the
                // data.
                if (entry.getValue().isEmpty() && !entry.getKey().endsWith("/")) {
                    zipEntry.setMethod(ZipEntry.STORED);
                    zipEntry.setSize(0);
                    zipEntry.setCrc(0);
                }
                out.putNextEntry(zipEntry);
                out.write(entry.getValue().getBytes());
            }
        }
        return url(file);
    }

    /**
     * The launcher's main with this configuration, user home and arguments, its log written to a file;
     * where main stops with the window open, the log ends with what the window shows.
     */
    ProcessBuilder launcher(final String config, final Path home, final String... args) {
        // The same java and class path give the child JVM the launcher and LauncherWindow; the
        // trust store lets it accept the server's HTTPS certificate.
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + home,
                "-Dlauncher.config=" + config,
                "-Djavax.net.ssl.trustStore=" + work.resolve("keystore.p12"),
                "-Djavax.net.ssl.trustStorePassword=changeit",
                "com.fenvitia.launcher.LauncherWindow"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(work.resolve("launcher-" + ++launches + ".log").toFile());
        // Keeps the machine's own APPDATA out of the base-folder fallback; a test sets it when
        // needed.
        builder.environment().remove("APPDATA");
        return builder;
    }

    /** Runs a launcher that starts the client and exits; returns its log. */
    String finish(final ProcessBuilder launcher) throws Exception {
        Process process = launcher.start();
        try {
            boolean exited = process.waitFor(60, TimeUnit.SECONDS);
            String log = read(launcher.redirectOutput().file().toPath());
            // A timeout is turned into -1 so the assertion fails and shows the log.
            assertEquals(0, exited ? process.exitValue() : -1, log);
            return log;
        } finally {
            // Ends a launcher that did not exit in time; it does nothing once the launcher has
            // exited.
            process.destroyForcibly();
        }
    }

    /** Runs a launcher that stops with its window open: waits for the line in its log, then ends it; returns its log. */
    String stopAt(final ProcessBuilder launcher, final String line) throws Exception {
        Path log = launcher.redirectOutput().file().toPath();
        Process process = launcher.start();
        try {
            await(() -> read(log).contains(line), "'" + line + "' in " + log);
            return read(log);
        } finally {
            // Waits for the launcher to end before its log and folders are read or removed.
            process.destroyForcibly().waitFor();
        }
    }

    /** Waits for the stand-in client started in this base folder; returns the address it was given. */
    static String client(final Path base) throws Exception {
        Path record = base.resolve("client-address.txt");
        // The record may not exist yet; read gives "" until it does.
        await(() -> read(record).length() > 0, "the client to record its address in " + record);
        return read(record);
    }

    static String read(final Path file) {
        try {
            return Files.readString(file);
        } catch (IOException ex) {
            // A missing or unreadable file reads as "", so await keeps polling until it appears.
            return "";
        }
    }

    private static void await(final BooleanSupplier condition, final String what) throws InterruptedException {
        // Polls every 100 ms for up to 60 s; fail throws, which ends the loop.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60); !condition.getAsBoolean(); Thread.sleep(100)) {
            if (System.nanoTime() > end) {
                fail("Timed out waiting for " + what);
            }
        }
    }

    @Override
    public void close() {
        server.destroyForcibly();
    }

}
