/*
 * Reads and writes single values in the default SharedPreferences of AppApplication's instance, so
 * callers need no Context; a missing key reads as false or the empty string.
 */
package festival.calender.calenderfestival.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import festival.calender.calenderfestival.AppApplication;

/**
 * Flags and strings kept in the app's default SharedPreferences.
 */
public class SharedPrefUtil {

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(AppApplication.getInstance());
    }

    public static boolean getBoolean(String key) {
        return getPreferences().getBoolean(key, false);
    }

    public static void setBoolean(String key, boolean value) {
        // apply updates memory at once and saves to disk later, so a get right after sees the new
        // value.
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key) {
        return getPreferences().getString(key, "");
    }

    public static void setString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}
