/*
 * Static facade for storing strings and Serializable objects by key. Each convenience method
 * resolves a Storage through getStorage and forwards to an "In" or "From" variant that takes the
 * Storage explicitly, so callers holding their own Storage can use the same operations on it
 * directly. All actual reads and writes are done by Storage.
 */
package com.custom.baselib.codec;

import androidx.annotation.NonNull;

import java.io.Serializable;

public final class KeyValueStore {

    private static Storage storage;

    /**
     * Two string reads exist: this one passes no fallback, while getString hands defaultValue
     * through to Storage.getString.
     */
    public static String getStringValue(@NonNull String key) {
        return getStringFrom(key, getStorage());
    }

    public static void putString(@NonNull String key, String value) {
        putStringIn(key, value, getStorage());
    }

    public static Object getObject(@NonNull String key) {
        return getObjectFrom(key, getStorage());
    }

    public static void putObject(@NonNull String key, Serializable value) {
        putObjectIn(key, value, getStorage());
    }


    public static String getString(@NonNull String key, String defaultValue) {
        return getStringIn(key, defaultValue, getStorage());
    }

    public static boolean contains(@NonNull String key) {
        return containsIn(key, getStorage());
    }

    /**
     * The default Storage is looked up on every call whenever the field is null.
     */
    private static Storage getStorage() {
        return storage == null ? Storage.getDefault() : storage;
    }


    public static void putStringIn(@NonNull String key, String value, @NonNull Storage storage) {
        storage.putString(key, value);
    }

    public static String getStringIn(@NonNull String key, String defaultValue, @NonNull Storage storage) {
        return storage.getString(key, defaultValue);
    }


    public static String getStringFrom(@NonNull String key, @NonNull Storage storage) {
        return storage.getStringValue(key);
    }

    public static void putObjectIn(@NonNull String key, Serializable value, @NonNull Storage storage) {
        storage.put(key, value);
    }

    public static Object getObjectFrom(@NonNull String key, @NonNull Storage storage) {
        return storage.getObject(key);
    }


    public static boolean containsIn(@NonNull String key, @NonNull Storage storage) {
        return storage.contains(key);
    }


}
