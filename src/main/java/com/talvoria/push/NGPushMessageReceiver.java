/*
 * The auto-launch action goes straight to NGPush and stops there. Any other action is offered to
 * every parser in PARSERS, and each parser whose isMyAction accepts it handles it, so an action no
 * parser claims is dropped.
 */
package com.talvoria.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the auto-launch action and the push services' messages, each handed to its parser.
 */
public class NGPushMessageReceiver extends BroadcastReceiver {

    /**
     * Static, so one parser instance serves every broadcast for the life of the process.
     */
    private static final NGAbstractPushMessageParser[] PARSERS = {new NGJPushMessageParser()};

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (NGPush.AUTO_LAUNCH_ACTION.equals(action)) {
            NGPush.getInstance().onAutoLaunch(context);
            return;
        }
        for (NGAbstractPushMessageParser parser : PARSERS) {
            if (parser.isMyAction(action)) {
                parser.onReceive(context, intent);
            }
        }
    }
}
