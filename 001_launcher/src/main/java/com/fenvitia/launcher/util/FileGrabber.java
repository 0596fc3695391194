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

/**
 * The FileGrabber class is responsible for downloading,
 * as well as unpacking resources from the server.
 */
public class FileGrabber
{
    /** The logger */
    private static final Logger log =
            LoggerFactory.getLogger(FileGrabber.class);

    /** The remote resource location */
    private final URL url;
    /** The local resource location */
    private final Path destination;

    /**
     * Creates a new FileGrabber.
     *
     * @param url
     *      the remote resource location.
     * @param destination
     *      the local resource location.
     */
    public FileGrabber(URL url, Path destination) {
        this.url = Objects.requireNonNull(url);
        this.destination = Objects.requireNonNull(destination);
    }

    /**
     * Downloads the file specified by {@code url} to
     * the path specified by {@code destination}.
     *
     * @param launcher
     *      the interface to use for reporting progress.
     * @param file
     *      the file name used for reporting.
     * @param extract
     *      set to true to also extract the downloaded file.
     *
     * @throws IOException if downloading or extraction fails.
     */
    public void download(UILauncher launcher, String file, boolean extract)
            throws IOException
    {
        // The cast throws ClassCastException for a plain http URL, so only https sources can be
        // downloaded.
        final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", "Launcher");
        connection.connect();

        // This is -1 when the server sends no length.
        final int length = connection.getContentLength();
        // An existing file at the destination is truncated and overwritten.
        try (final OutputStream out = Files.newOutputStream(destination)) {
            try (final InputStream in = connection.getInputStream()) {
                int len;
                byte[] buf = new byte[1024];
                int readLength = 0;

                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    readLength += len;
                    // The double cast keeps integer division from truncating to 0. For example,
                    // 524288 of 2097152 bytes gives 25.
                    final int progress = (int) ((double)readLength / length * 100D);
                    launcher.report(progress, "Downloading " + file + " - " + (readLength / 1024) + " kb/" + (length / 1024) + " kb", url.getFile());
                }
            }
        }

        // Extraction runs only after both streams are closed, so the archive is complete on disk.
        if (extract)
            extract(launcher, file, destination);
    }

    /**
     * Decompresses a zip file into its containing folder.
     *
     * @param launcher
     *      the interface used for reporting progress to the user.
     * @param file
     *      the file for reports.
     * @param path
     *      the path of the zip file to decompress.
     *
     * @throws IOException if we fail to decompress.
     */
    private void extract(UILauncher launcher, String file, Path path) throws IOException {
        launcher.report(0, "Extracting " + file, "From: " + path);

        int len;
        int progress = 0;
        final byte[] buf = new byte[1024];
        // The root is normalized so that "../" segments in entry names are caught by the check
        // below.
        final Path root = path.getParent().toAbsolutePath().normalize();
        try (final ZipInputStream zin = new ZipInputStream(Files.newInputStream(path))) {
            ZipEntry ze;

            while ((ze = zin.getNextEntry()) != null) {
                final Path extracted = path.getParent()
                        .resolve(ze.getName())
                        .toAbsolutePath();

                // entries must stay inside the archive's folder
                if (!extracted.normalize().startsWith(root)) {
                    // A skipped entry adds no progress and creates no folders.
                    log.warn("Skipping [{}] from cache archive - outside of target folder.", ze.getName());
                    continue;
                }

                Files.createDirectories(extracted.getParent());

                // This adds 10 per entry and is capped at 100, so from the tenth entry on it stays
                // at 100 whatever the archive's size.
                progress = Math.max(0, Math.min(100, progress + 10));
                launcher.report(progress, "Extracting: " + extracted.getFileName(), "From: " + path);

                // Zero-length entries are never written, so empty files are not created. A size of
                // -1 means unknown and is still extracted.
                if (ze.isDirectory() || ze.getSize() == 0)
                    continue;

                // This matches only a top-level entry of exactly this name. A copy in a subfolder
                // is still extracted.
                if ("settings.dat".equals(ze.getName())) {
                    log.warn("Skipping [{}] from cache archive - Alex probably forgot again.", ze.getName());
                    continue;
                }

                try {
                    try (final OutputStream fos = Files.newOutputStream(extracted)) {
                        // read returns -1 at the end of the current entry, so only this entry is
                        // copied.
                        while ((len = zin.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }

                        log.debug("Successfully decompressed: {} (size: {} bytes)", ze.getName(), ze.getSize());
                    }
                } catch (IOException ex) {
                    log.error("Failed to decompress: '{}' to '{}'", ze.getName(), extracted);
                    // Rethrowing leaves the archive in place, because it is deleted only after
                    // every entry succeeds.
                    throw ex;
                }
            }
        }

        log.info("Attempt to delete ZIP archive: [{}].", path);
        Files.delete(path);
        log.info("Successfully deleted ZIP archive.");
    }
}
