/*
 * Fetches a JSON document over HTTPS and wraps its top-level object in a JsonConfig.
 */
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

public class JsonConfigGrabber {
    private final URL url;

    public JsonConfigGrabber(URL url) {
        this.url = Objects.requireNonNull(url);
    }

    /**
     * Each call opens a fresh connection with caching off, so repeated loads fetch again;
     * getInputStream sends the request, so no explicit connect is needed.
     */
    public Config load() throws IOException {
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        con.setUseCaches(false);
        con.setRequestMethod("GET");
        con.setRequestProperty("User-Agent", "Divination Launcher (local)");
        try (Reader reader = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)) {
            JsonParser parser = new JsonParser();
            // getAsJsonObject throws IllegalStateException if the top-level value is an array or a
            // primitive; the try block closes the reader either way.
            JsonObject object = parser.parse(reader).getAsJsonObject();
            return new JsonConfig(object);
        }
    }
}
