package com.fenvitia.launcher.util;

import java.net.URL;

/**
 * The Loader is designed for loading
 * resources through a class loader.
 */
public final class Loader
{
    /**
     * Gets the url of the specified resource location
     *
     * @param dirs
     *      the directories to append together
     * @return new url or null if fail.
     */
    public static URL getResource(String... dirs) {
        // The parts are joined with "/". For example, ("img", "icon.png") becomes "img/icon.png".
        // Names resolve from the classpath root, so they take no leading slash.
        return getResource(String.join("/", dirs), getClassLoaderForClass(Loader.class));
    }

    /**
     * Gets the url of the specified resource location
     *
     * @param resource
     *      the resource directory to load.
     * @return new url or null if fail.
     */
    public static URL getResource(String resource) {
        return getResource(resource, getClassLoaderForClass(Loader.class));
    }

    /**
     * Gets the url of the specified resource location
     *
     * @param cl
     *      the classloader to load the resource
     * @param resource
     *      the resource directory to load.
     * @return new url or null if fail.
     */
    public static URL getResource(String resource, ClassLoader cl) {
        // This returns null when the resource is not found.
        return cl.getResource(resource);
    }

    /**
     * Gets the class loader for the specified Class.
     *
     * @param source
     *      the source to get class loader from
     * @return the class loader.
     */
    public static ClassLoader getClassLoaderForClass(Class<?> source) {
        final ClassLoader classLoader = source.getClassLoader();
        // Classes loaded by the bootstrap loader report a null loader, so the system loader is
        // used in its place and null is never returned.
        return classLoader == null ? ClassLoader
                .getSystemClassLoader() : classLoader;
    }
}
