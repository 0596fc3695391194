/*
 * Checks JsonConfig's ${key} expansion and its fallback lookup, using one fixed object.
 */
package com.fenvitia.launcher.config.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenvitia.launcher.config.Config;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class JsonConfigTest {

    /**
     * dir refers to host and version, and zip refers to dir and host, so zip needs nested
     * expansion; the number 7 must expand as text, and open never closes its brace.
     */
    private final Config config = new JsonConfig(JsonParser.parseString("{"
            + "\"host\": \"https://files.localhost\", \"dir\": \"${host}/v${version}\", \"version\": 7,"
            + "\"zip\": \"${dir}/cache.zip?from=${host}\", \"open\": \"${dir\", \"plain\": \"text\"}").getAsJsonObject());

    @Test
    void placeholdersExpandFromOtherKeys() {
        assertEquals("https://files.localhost/v7/cache.zip?from=https://files.localhost", config.get("zip"));
        assertEquals("text", config.get("plain"));
        // An unclosed placeholder is kept as written.
        assertEquals("${dir", config.get("open"));
        assertNull(config.get("missing"));
    }

    @Test
    void getOrDefaultFallsBackOnlyForMissingKeys() {
        assertEquals("text", config.getOrDefault("plain", "default"));
        assertEquals("default", config.getOrDefault("missing", "default"));
    }

}
