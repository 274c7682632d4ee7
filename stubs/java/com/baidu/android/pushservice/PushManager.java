/*
 * Stand-in for Baidu's push SDK, whose service can't be reached here: startWork only logs.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {

    public static void startWork(Context ctx, int loginType, String apiKey) {
        Log.i("BaiduPush", "startWork " + loginType + " " + apiKey);
    }
}
