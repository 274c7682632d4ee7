/*
 * Stand-in for the modified Cordova's settings that the web page and the app share, kept in the
 * app's preferences; "" when unset.
 */
package org.apache.cordova;

import android.content.Context;

public class JSConfigInfo {
    private static final String PREFERENCES = "JSConfigInfo";

    public static void addKeyValue(Context ctx, String key, String value) {
        ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String getKeyValue(Context ctx, String key) {
        return ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
    }
}
