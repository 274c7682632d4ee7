/*
 * Stand-in for the JPush SDK, whose service can't be reached here: init gives this install a
 * registration id, and the intent names that the app's parser reads.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static final String REGISTRATION_ID = "registrationId";

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context ctx) {
        SharedPreferences sp = preferences(ctx);
        if (!sp.contains(REGISTRATION_ID)) {
            // The registration id here is a random UUID kept in local preferences, unlike JPush,
            // whose server assigns it when the device registers.
            sp.edit().putString(REGISTRATION_ID, UUID.randomUUID().toString()).commit();
        }
    }

    public static void onPause(Context ctx) {
    }

    public static void onResume(Context ctx) {
    }

    public static String getRegistrationID(Context ctx) {
        return preferences(ctx).getString(REGISTRATION_ID, "");
    }

    private static SharedPreferences preferences(Context ctx) {
        return ctx.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }
}
