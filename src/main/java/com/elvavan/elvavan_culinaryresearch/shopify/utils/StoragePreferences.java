package com.elvavan.elvavan_culinaryresearch.shopify.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings (login, language, addresses, first-run flags), kept as strings in
 * one SharedPreferences file.
 */
public class StoragePreferences {
    private static final String FILE = "elvavan_preferences";

    /**
     * Returns "" for a key that was never set.
     */
    public static String getPreferences(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void setPreference(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
