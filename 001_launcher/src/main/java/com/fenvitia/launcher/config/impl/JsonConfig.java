package com.fenvitia.launcher.config.impl;

import com.fenvitia.launcher.config.Config;
import com.google.gson.JsonObject;

import java.util.Objects;

/**
 * The JsonConfig class implements a configuration object
 * that uses JSON to grab configuration values.
 */
public class JsonConfig implements Config
{
    /** a json object that holds the data. */
    private final JsonObject json;

    /**
     * Constructs a new Config implementation targeting
     * a JSON file as data source.
     *
     * @param json
     *      the json object to wrap over.
     */
    public JsonConfig(JsonObject json) {
        this.json = Objects.requireNonNull(json);
    }

    @Override
    public String get(String key) {
        if (json.has(key)) {
            // Every value passes through translate, so a value may itself refer to other keys.
            return translate(json.get(key).getAsString());
        }
        return null;
    }

    /**
     * Replaces every {@code ${key}} placeholder with the value of that key.
     */
    private String translate(String data) {
        int i = 0;
        final StringBuilder compiled =
                new StringBuilder(data.length() + 128);
        while (i < data.length()) {
            int braceStart = data.indexOf("${", i);
            if (braceStart == -1)
                break;

            // An unclosed "${" ends the scan, and the rest of the text is copied unchanged below.
            int braceEnd = data.indexOf('}', braceStart);
            if (braceEnd == -1)
                break;

            final String key = data.substring(braceStart+2, braceEnd);
            compiled.append(data, i, braceStart);
            // Resolved through get, so nested placeholders expand too. For example, with b set to
            // "x", "a${b}c" becomes "axc". An unknown key appends the text "null".
            compiled.append(get(key));
            i = braceEnd + 1;
        }
        compiled.append(data, i, data.length());
        return compiled.toString();
    }
}
