/*
 * Stand-in for HMS push, whose service can't be reached here: a token request is logged.
 */
package com.huawei.hms.support.api.push;

import android.util.Log;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;

public class HuaweiPush {
    public static final Object PUSH_API = new Object();

    public static class HuaweiPushApi {
        public static PendingResult<TokenResult> getToken(final HuaweiApiClient client) {
            return new PendingResult<TokenResult>() {
                @Override
                public TokenResult await() {
                    Log.i("HuaweiPush", "getToken, connected: " + client.isConnected());
                    return new TokenResult();
                }
            };
        }
    }
}
