/*
 * A single shared instance over a private preferences file that is fetched through ContextUtils on
 * every get or set, so ContextUtils.init must have run before the first use. Each getter returns
 * the given default when the key is absent. Each setter writes with apply, which updates the
 * in-memory values at once and saves to disk in the background.
 */
package com.torbedor.utils.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.utils.ContextUtils;

/** Key-value store on the SharedPreferences file "sp_helper_temp". */
public final class SPHelperTemp {
    private static final String NAME = "sp_helper_temp";
    private static final SPHelperTemp INSTANCE = new SPHelperTemp();

    private SPHelperTemp() {
    }

    public static SPHelperTemp getInstance() {
        return INSTANCE;
    }

    /**
     * No field holds the preferences: each call asks the context again, which hands back the same
     * object for the same file name.
     */
    private SharedPreferences sp() {
        return ContextUtils.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        return sp().getString(key, def);
    }

    public void setString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return sp().getBoolean(key, def);
    }

    public void setBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int def) {
        return sp().getInt(key, def);
    }

    public void setInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    public long getLong(String key, long def) {
        return sp().getLong(key, def);
    }

    public void setLong(String key, long value) {
        sp().edit().putLong(key, value).apply();
    }
}
