/*
 * Downloads a URL over HTTPS into a destination file, reporting progress to the launcher after
 * each buffer of up to 1 KB is written, and can then unpack the file as a ZIP into the folder it
 * sits in. download closes the file before extract reopens it, and a successful extraction deletes
 * the archive, so the destination path is gone afterwards when unzip is true.
 */
package com.fenvitia.launcher.util;

import com.fenvitia.launcher.UILauncher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileGrabber {
    private static final Logger log = LoggerFactory.getLogger(FileGrabber.class);

    private final URL url;
    private final Path destination;

    public FileGrabber(URL url, Path destination) {
        this.url = Objects.requireNonNull(url);
        this.destination = Objects.requireNonNull(destination);
    }

    public void download(UILauncher launcher, String asset, boolean unzip) throws IOException {
        // The cast means the URL must use https; any other scheme fails here with a
        // ClassCastException.
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("GET");
        urlConnection.setRequestProperty("User-Agent", "Launcher");
        urlConnection.connect();

        // Length taken from the response header; it is used only as the divisor for the percentage
        // and as the total in the status text.
        int length = urlConnection.getContentLength();
        try(OutputStream output = Files.newOutputStream(destination)) {
            try(InputStream input = urlConnection.getInputStream()) {
                byte[] buf = new byte[1024];
                int readLength = 0;
                int len;
                while((len = input.read(buf)) != -1) {
                    output.write(buf, 0, len);
                    readLength += len;
                    // Example: 51,200 of 204,800 bytes read gives 0.25 * 100 = 25 percent, and the
                    // label shows 50 kb/200 kb.
                    int percent = (int) ((double) readLength / length * 100);
                    launcher.report(percent, "Downloading " + asset.toUpperCase() + " - " + (readLength / 1024) + " kb/" + (length / 1024) + " kb", asset.toUpperCase());
                }
            }
        }

        if(unzip)
            extract(launcher, asset, destination);
    }

    private void extract(UILauncher launcher, String asset, Path target) throws IOException {
        launcher.report(0, "Extracting " + asset, "From: " + target);
        byte[] buf = new byte[1024];
        // Entries are resolved against the archive's own folder, made absolute and normalized so
        // that the containment check below compares like with like.
        Path base = target.getParent().toAbsolutePath().normalize();
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(target))) {
            ZipEntry entry;
            int progress = 0;
            while ((entry = zin.getNextEntry()) != null) {
                Path file = base.resolve(entry.getName()).normalize();
                // Any entry, such as "../x", whose normalized path leaves that folder aborts the
                // whole extraction.
                if (!file.startsWith(base)) {
                    throw new IOException("Entry is outside of the target directory: " + entry.getName());
                }
                Files.createDirectories(file.getParent());

                // Progress rises by 10 per entry and stops at 100, so it reaches 100 by the tenth
                // entry whatever the archive's size.
                progress = Math.max(0, Math.min(100, progress + 10));
                launcher.report(progress, "Extracting: " + file.getFileName(), "From: " + target);
                // Directories and empty entries get their parent folders but no file; entries
                // whose size is unknown (-1) are still written.
                if (entry.isDirectory() || entry.getSize() == 0)
                    continue;
                // This is an exact match on the full entry name, so a settings.dat inside a
                // subfolder is still extracted.
                if ("settings.dat".equals(entry.getName())) {
                    log.warn("Skipping [{}] from cache archive - Sam probably forgot again.", entry.getName());
                    continue;
                }

                try (OutputStream fos = Files.newOutputStream(file)) {
                    int len;
                    // zin.read returns -1 at the end of the current entry, not of the archive, so
                    // this loop copies exactly one entry.
                    while ((len = zin.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    log.debug("Successfully decompressed: {} (size: {} bytes)", entry.getName(), entry.getSize());
                } catch (IOException ex) {
                    log.error("Failed to decompress: '{}' to '{}'", entry.getName(), file);
                    throw ex;
                }
            }
        }
        log.info("Attempt to delete ZIP archive: [{}].", target);
        // Reached only if every entry succeeded; any exception above leaves the archive in place.
        Files.delete(target);
        log.info("Successfully deleted ZIP archive.");
    }
}
