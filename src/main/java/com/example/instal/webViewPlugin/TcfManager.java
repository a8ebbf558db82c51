/*
 * Stores and inspects values in the app's default shared preferences on behalf of the bridge. The
 * static handle must be set by initPreferences before any other call, and the bridge does this on
 * every entry. Writes only add a key that is absent, and reads only log what they find. Every
 * failure is caught and printed rather than thrown.
 */
package com.example.instal.webViewPlugin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class TcfManager {
    static SharedPreferences sharedPreferences;

    public static void initPreferences(Activity activity) {
        // Only the first activity's handle is kept, and later calls reuse it.
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        }
    }

    static void writeOnSharedPreferences(String key, String value) {
        try {
            // Write-once: a key that already exists, whatever its type, keeps its old value and
            // the new one is dropped; apply() saves asynchronously.
            if (!sharedPreferences.contains(key)) {
                sharedPreferences.edit().putString(key, value).apply();
                Log.i("SharedPreferences", "String saved successfully: key " + key + "  -  value " + value);
            } else {
                Log.i("SharedPreferences", "Couldn't save string because a value with key " + key + " already exists");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void writeOnSharedPreferences(String key, int value) {
        try {
            if (!sharedPreferences.contains(key)) {
                sharedPreferences.edit().putInt(key, value).apply();
                Log.i("SharedPreferences", "Integer saved successfully: key " + key + "  -  value " + value);
            } else {
                Log.i("SharedPreferences", "Couldn't save integer because a value with key " + key + " already exists");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void readIntFromSharedPreferences(String key) {
        try {
            // 9 is the default for a missing key, and a stored 9 takes the same branch; if the key
            // holds a non-int value, getInt throws and the catch prints it.
            int result = sharedPreferences.getInt(key, 9);
            if (result == 9) {
                Log.i("SharedPreferences", "No integer found with key: " + key);
            } else {
                Log.i("SharedPreferences", "Integer retrieved: " + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void readStringFromSharedPreferences(String key) {
        try {
            // An empty default marks a missing key, so a stored empty string is logged as not
            // found.
            String result = sharedPreferences.getString(key, "");
            if (result.equals("")) {
                Log.i("SharedPreferences", "No string found with key: " + key);
            } else {
                Log.i("SharedPreferences", "string retrieved: " + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void clearSharedPreferences() {
        try {
            // Removes every key in the app's default preferences file, including keys that were
            // not written through this class.
            sharedPreferences.edit().clear().apply();
            Log.i("SharedPreferences", "Cleared successfully");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
