package com.fenvitia.launcher.util;

import com.fenvitia.launcher.config.Config;
import com.fenvitia.launcher.config.impl.JsonConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

/**
 * The JsonConfigGrabber class is responsible for downloading
 * a json configuration resource from the internet.
 */
public class JsonConfigGrabber
{
    private final URL url;

    /**
     * Creates a new grabber for downloading a JSON configuration
     * resource from the internet. When the configuration has been
     * downloaded it will be provided through the {@link #load()} method.
     *
     * @param url
     *      the valid url of the source
     */
    public JsonConfigGrabber(URL url) {
        this.url = Objects.requireNonNull(url);
    }

    /**
     * Downloads the configuration values
     * from the specified config url.
     *
     * @return the loaded configuration.
     *
     * @throws IOException if we could not load the config.
     */
    public Config load() throws IOException {
        // The cast throws ClassCastException for a non-https URL.
        final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", "OS-BetaLauncher (local)");

        // The body is read as UTF-8 whatever charset the server declares. An error status makes
        // getInputStream throw IOException, and the reader is closed even if parsing fails.
        try (final Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            final JsonParser parser = new JsonParser();
            // This throws IllegalStateException when the top-level JSON value is not an object,
            // such as an array.
            final JsonObject json = parser.parse(reader).getAsJsonObject();
            return new JsonConfig(json);
        }
    }
}
