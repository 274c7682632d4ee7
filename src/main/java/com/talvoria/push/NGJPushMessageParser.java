/*
 * Reads JPush custom-message broadcasts. isMyAction accepts only JPush's message-received action.
 * onReceive passes the extras to processCustomMessage of the base parser, and the overridden
 * getters take the content and title from JPush's fields and the id and timestamp from the extra
 * JSON.
 */
package com.talvoria.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;

/**
 * JPush custom messages: title, content, and messageId and timestamp in the extra JSON.
 */
public class NGJPushMessageParser extends NGAbstractPushMessageParser {

    @Override
    public boolean isMyAction(String action) {
        return JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        processCustomMessage(context, intent.getExtras());
    }

    @Override
    protected String getContent(Bundle extras) {
        return extras.getString(JPushInterface.EXTRA_MESSAGE);
    }

    @Override
    protected String getTitle(Bundle extras) {
        return extras.getString(JPushInterface.EXTRA_TITLE);
    }

    @Override
    protected String getMessageId(Bundle extras) {
        // A missing messageId gives an empty string, never null.
        return getExtra(extras).optString("messageId");
    }

    @Override
    protected long getTimeStamp(Bundle extras) {
        // A missing or non-numeric timestamp gives -1; for {"messageId":"m-1","timestamp":5000}
        // the result is 5000.
        return getExtra(extras).optLong("timestamp", -1);
    }

    private JSONObject getExtra(Bundle extras) {
        try {
            // The extra is parsed again for each getter. Any failure, including a missing extra or
            // malformed JSON, gives an empty object, so the getters return their defaults instead
            // of throwing.
            return new JSONObject(extras.getString(JPushInterface.EXTRA_EXTRA));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
