/*
 * Stores typed settings as strings in the app's default SharedPreferences. Each typed put writes
 * String.valueOf(value) under the key plus a type suffix, and the matching get reads that suffixed
 * key, trims it and parses it. For example, putInt("x", 5) stores "5" under "x_int", and only
 * getInt("x", d) reads it back. The single instance is created lazily and keeps the application
 * context for every later read and write.
 */
package com.dorbenor.player.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorbenor.player.MyApplication;

public class PrefsManager {
    private static PrefsManager instance;

    private final Context context;

    private PrefsManager(Context context) {
        this.context = context;
    }

    /**
     * Creates the shared instance on first call, so the application object must already exist by
     * then.
     */
    public static PrefsManager getInstance() {
        if (instance == null) {
            instance = new PrefsManager(MyApplication.getInstance());
        }
        return instance;
    }

    public String getString(String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when the key is absent, which the typed getters take as the signal to use
        // their default.
        return settings.getString(key, null);
    }

    public void putFloat(String key, float value) {
        putString(key + "_float", String.valueOf(value));
    }

    public void putInt(String key, int value) {
        putString(key + "_int", String.valueOf(value));
    }

    public void putLong(String key, long value) {
        putString(key + "_long", String.valueOf(value));
    }

    public void putString(String key, String value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // A null value removes the key instead of storing it; the typed putters never pass null,
        // since String.valueOf of a primitive always yields text.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // apply() updates the in-memory map at once and writes to disk in the background, so an
        // immediate getString already sees the new value.
        editor.apply();
    }

    public void putBoolean(String key, boolean value) {
        putString(key + "_boolean", String.valueOf(value));
    }

    public float getFloat(String key, float defaultValue) {
        String value = getString(key + "_float");
        // When nothing is stored, the default is turned into text and parsed back; stored text
        // that is not a number makes the parse throw NumberFormatException.
        return Float.parseFloat(value != null ? value.trim() : String.valueOf(defaultValue));
    }

    public int getInt(String key, int defaultValue) {
        String value = getString(key + "_int");
        return Integer.parseInt(value != null ? value.trim() : String.valueOf(defaultValue));
    }

    public long getLong(String key, long defaultValue) {
        String value = getString(key + "_long");
        return Long.parseLong(value != null ? value.trim() : String.valueOf(defaultValue));
    }

    public void clear() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // Empties the whole default preferences file, including keys not written through this
        // class.
        editor.clear().apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key + "_boolean");
        // Boolean.parseBoolean never throws: any stored text other than "true", in any case, reads
        // as false.
        return Boolean.parseBoolean(value != null ? value.trim() : String.valueOf(defaultValue));
    }
}
