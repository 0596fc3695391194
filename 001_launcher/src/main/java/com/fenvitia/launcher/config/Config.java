package com.fenvitia.launcher.config;

/**
 * The Config interface should be implemented
 * by every configuration object. It represents
 * an abstracted configuration provider.
 */
public interface Config
{
    /**
     * Method that should return a configuration string.
     *
     * @param key
     *      the key of the configuration value.
     *
     * @return the value or null if unknown.
     */
    String get(String key);

    /**
     * Same as the {@link #get(String)} method, only
     * if the value is null the default value will be returned.
     *
     * @param key
     *      the key of the configuration value.
     * @param def
     *      the default value.
     *
     * @return the value or def.
     */
    default String getOrDefault(String key, String def) {
        // A key that is present but holds null also falls back to def, so only a non-null value is
        // returned as is.
        final String value = get(key);
        return value != null ? value : def;
    }
}
