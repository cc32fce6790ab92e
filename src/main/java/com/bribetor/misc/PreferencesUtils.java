/*
 * Static load and save wrappers, overloaded for boolean, int and String, over one private
 * preferences file named by PREFERENCES. Each call fetches the preferences object again, and each
 * save applies a single key on its own.
 */
package com.bribetor.misc;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {

    /**
     * Any code that must see these values has to open the file under this same name.
     */
    public static final String PREFERENCES = "preferences";

    public static boolean loadPreference(Context context, String key, boolean defVal)
    {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // defVal is returned only when the key is absent; a key stored with another type makes the
        // getter throw ClassCastException.
        return(sp.getBoolean(key,defVal));
    }

    public static int loadPreference(Context context, String key, int defVal)
    {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
        return(sp.getInt(key,defVal));
    }

    public static String loadPreference(Context context, String key, String defVal)
    {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
        return(sp.getString(key,defVal));
    }

    public static void savePreference(Context context, String key, boolean value)
    {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(key,value);
        // apply changes the in-memory values at once and writes to disk later without reporting a
        // failure.
        ed.apply();
    }

    public static void savePreference(Context context, String key, int value)
    {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(key,value);
        ed.apply();
    }

    public static void savePreference(Context context, String key, String value)
    {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(key,value);
        ed.apply();
    }
}
