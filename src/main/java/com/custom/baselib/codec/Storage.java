/*
 * Stores strings and Serializable objects in one private SharedPreferences file. Objects are
 * Java-serialized, Base64-encoded with NO_WRAP, and saved as strings, and getObject reverses these
 * steps with the same flag.
 */
package com.custom.baselib.codec;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.custom.baselib.BaseApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** KeyValueStore's backend: the app's SharedPreferences; objects are kept serialized, Base64-encoded. */
public final class Storage {

    private final SharedPreferences preferences;

    private Storage(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static Storage getDefault() {
        // Each call makes a new wrapper, but every wrapper reads and writes the same file.
        return new Storage(BaseApplication.baseApp.getSharedPreferences("key_value_store", Context.MODE_PRIVATE));
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, while reads in the same process see the new
        // value at once.
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public String getStringValue(String key) {
        return preferences.getString(key, null);
    }

    /** A null value removes the key. */
    public void put(String key, Serializable value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
            return;
        }
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
            out.flush();
            putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            // For example, a field that cannot be serialized fails here and is reported with the
            // key.
            throw new IllegalStateException("Cannot store " + key, e);
        }
    }

    public Object getObject(String key) {
        String value = getStringValue(key);
        if (value == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (Exception e) {
            // A missing key, corrupt text and an unknown class all give null, so a caller cannot
            // tell them apart.
            return null;
        }
    }

    public boolean contains(String key) {
        // Also true for keys written with putString, not only for objects.
        return preferences.contains(key);
    }
}
