package com.telbetix.jardis.jariko.commons;

/**
 * Gives the class loader whose resources hold the standard library sources (libraries/std): the
 * context class loader of the calling thread, or else the one that loaded Jardis.
 */
public class ResourceProgramFinderClassloaderFactory {

    /**
     * Each call builds a new factory. It holds no state, so any instance gives the same loader.
     */
    public static ResourceProgramFinderClassloaderFactory newInstance() {
        return new ResourceProgramFinderClassloaderFactory();
    }

    public ClassLoader createClassLoader() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        return classLoader != null ? classLoader : ResourceProgramFinderClassloaderFactory.class.getClassLoader();
    }
}
