/*
 * Stand-in for Xiaomi's push SDK, whose service can't be reached here: registerPush only logs.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

public class MiPushClient {

    public static void registerPush(Context ctx, String appId, String appKey) {
        Log.i("MiPush", "registerPush " + appId + " " + appKey);
    }
}
