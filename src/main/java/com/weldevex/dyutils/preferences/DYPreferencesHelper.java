/*
 * Reads and writes the secret and the user id under fixed keys in a context's default
 * SharedPreferences; the no-argument constructor uses the engine's context.
 */
package com.weldevex.dyutils.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weldevex.engine.DYEngine;

import java.util.ArrayList;

/**
 * The SDK's values in the app's default shared preferences.
 */
public class DYPreferencesHelper
{
    private static final String SECRET  = "DYSecret";
    private static final String USER_ID = "DYUserId";

    /**
     * Bound at construction, so a helper keeps using the preferences of the context it was given.
     */
    private final SharedPreferences mPreferences;

    public DYPreferencesHelper()
    {
        this(DYEngine.getContext());
    }

    public DYPreferencesHelper(Context context)
    {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getSecret()
    {
        // Null when no secret has been stored.
        return mPreferences.getString(SECRET, null);
    }

    public void setSecret(String secret)
    {
        // apply saves in the background; a later read through the same preferences already sees
        // the new value.
        mPreferences.edit().putString(SECRET, secret).apply();
    }

    public String getUserId()
    {
        return mPreferences.getString(USER_ID, null);
    }

    public void setUserId(String userId)
    {
        mPreferences.edit().putString(USER_ID, userId).apply();
    }

    /**
     * All keys are removed through one editor and one apply; an empty list changes nothing.
     */
    public void remove(ArrayList<String> keys)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        for (String key : keys)
            editor.remove(key);
        editor.apply();
    }
}
