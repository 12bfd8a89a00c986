/*
 * Exposed to the engine as DYStorage: get and set keep strings in a private SharedPreferences
 * file, looked up from the engine's context on every call.
 */
package com.weldevex.dyjshandler;

import android.content.Context;
import android.content.SharedPreferences;

import com.weldevex.engine.DYEngine;

/**
 * The engine's persistent key/value storage.
 */
public class DYJSStorageUtils
{
    private static final String STORAGE = "DYJSStorage";

    private static SharedPreferences getPreferences()
    {
        return DYEngine.getContext().getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
    }

    public String get(String key)
    {
        // A missing key gives null.
        return getPreferences().getString(key, null);
    }

    public void set(String key, String value)
    {
        // apply saves in the background; clearData uses commit, which writes synchronously and
        // returns whether it succeeded.
        getPreferences().edit().putString(key, value).apply();
    }

    public static boolean clearData()
    {
        return getPreferences().edit().clear().commit();
    }
}
