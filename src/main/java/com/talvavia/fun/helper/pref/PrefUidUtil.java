/*
 * Stores settings separately for each account by prefixing every key with the current logged-in
 * user's uid, all in one private SharedPreferences file. A lazily created singleton opens the file
 * and one editor. Every getter and setter works out the prefix again on each call, so reads and
 * writes always follow whoever is logged in at that moment. Each write is committed at once.
 */
package com.talvavia.fun.helper.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.manager.AccountManager;

/**
 * 该类封装记录每个用户单独设置的常用常量
 */
public class PrefUidUtil {
    //单例
    private static PrefUidUtil instance;

    public static PrefUidUtil getInstance() {
        if (instance == null) {
            instance = new PrefUidUtil();
        }
        return instance;
    }

    private PrefUidUtil() {
        // The static pref and editor are assigned only here, so getInstance must run before any
        // getter or setter is used.
        pref = FUNApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    private static final String name = "funUidPref";
    private static SharedPreferences pref;
    private static SharedPreferences.Editor editor;
    //——————————————————————————————————————————————————  设置 Api  ————————————————————————————————————————————————————————
    private static int getUid(){
        // A logged-in user is required. The uid is joined straight onto the key, so uid 42 with
        // key "sound" is stored as "42sound".
        return AccountManager.getInstance().getCurrentLoginUser().getUid();
    }

    public String getString(String key, String def)
    {
        return pref.getString(getUid() + key, def);
    }

    public void setString(String key, String defVal)
    {
        // commit writes synchronously on the calling thread. Its boolean result is not checked.
        editor.putString(getUid() + key, defVal).commit();
    }

    public Boolean getBoolean(String key, boolean defaultValue)
    {
        return pref.getBoolean(getUid() + key, defaultValue);
    }

    public void setBoolean(String key, Boolean defaultValue)
    {
        editor.putBoolean(getUid() + key, defaultValue).commit();
    }

    public void setLong(String key, long defaultValue)
    {
        editor.putLong(getUid() + key, defaultValue).commit();
    }

    public long getLong(String key, long defaultValue)
    {
        return pref.getLong(getUid() + key, defaultValue);
    }

    public void setInt(String key, int value)
    {
        editor.putInt(getUid() + key, value).commit();
    }

    public int getInt(String key, int value)
    {
        return pref.getInt(getUid() + key, value);
    }

    public void clear(String key)
    {
        editor.remove(getUid() + key).commit();
    }
}
