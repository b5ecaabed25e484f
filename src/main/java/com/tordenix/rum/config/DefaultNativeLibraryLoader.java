package com.tordenix.rum.config;

/**
 * Loads the config SDK's native libraries with {@link System#loadLibrary(String)}.
 */
public class DefaultNativeLibraryLoader implements ConfigManager.NativeLibraryLoader {
    @Override
    public void loadLibrary(String libraryName) throws UnsatisfiedLinkError {
        // Takes the bare name, e.g. "foo" loads libfoo.so.
        System.loadLibrary(libraryName);
    }
}
