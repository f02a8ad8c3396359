/*
 * Wraps one private SharedPreferences file with typed getters and setters keyed by plain strings.
 * The singleton's constructor opens the file and a single editor on the application instance.
 * Every setter goes through that editor and commits at once, so the value is stored before the
 * call returns.
 */
package com.talvavia.fun.helper.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvavia.fun.basic.FUNApplication;

/**
 * App-wide settings shared by every account. Same API as PrefUidUtil, but the keys are stored as
 * given, without the uid prefix.
 */
public class PrefUtil {
    //单例
    private static PrefUtil instance;

    public static PrefUtil getInstance() {
        if (instance == null) {
            instance = new PrefUtil();
        }
        return instance;
    }

    private PrefUtil() {
        pref = FUNApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    private static final String name = "funPref";
    private static SharedPreferences pref;
    private static SharedPreferences.Editor editor;

    public String getString(String key, String def)
    {
        // Each getter returns the passed default when the key has never been set or was cleared.
        return pref.getString(key, def);
    }

    public void setString(String key, String defVal)
    {
        // commit writes synchronously on the calling thread, so a read right after this call sees
        // the new value.
        editor.putString(key, defVal).commit();
    }

    public Boolean getBoolean(String key, boolean defaultValue)
    {
        return pref.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, Boolean defaultValue)
    {
        editor.putBoolean(key, defaultValue).commit();
    }

    public void setLong(String key, long defaultValue)
    {
        editor.putLong(key, defaultValue).commit();
    }

    public long getLong(String key, long defaultValue)
    {
        return pref.getLong(key, defaultValue);
    }

    public void setInt(String key, int value)
    {
        editor.putInt(key, value).commit();
    }

    public int getInt(String key, int value)
    {
        return pref.getInt(key, value);
    }

    public void clear(String key)
    {
        // Removes just this key; the other settings stay.
        editor.remove(key).commit();
    }
}
