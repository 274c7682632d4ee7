/*
 * Sends JPush custom-message broadcasts to the app and checks the outcome. A message taken while
 * netcall is not in front becomes notification 1001, with its title and text, a tap that opens
 * netcall, sound and vibration as the voice and vibrate settings say, and a badge broadcast. Every
 * message taken is acked by POST with its messageId, in front or not. An id already taken is
 * neither shown nor acked again until its record is removed, which follows a message more than two
 * days newer.
 */
package com.talvoria.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Vibrator;

import com.talvoria.AppTestBase;
import com.talvoria.cordova.server.Server;
import com.talvoria.i8.R;
import com.talvoria.i8.netcall;

import cn.jpush.android.api.JPushInterface;

import org.apache.cordova.JSConfigInfo;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class MessageTest extends AppTestBase {
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
    /**
     * A fixed message time in milliseconds; the tests rely only on differences from it.
     */
    private static final long NOW = 1765800000000L;

    private void push(String title, String messageId, long timestamp) {
        // The broadcast reaches NGJPushMessageParser through NGPushMessageReceiver; the extra JSON
        // carries messageId and timestamp.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .putExtra(JPushInterface.EXTRA_TITLE, title)
                .putExtra(JPushInterface.EXTRA_MESSAGE, "text of " + messageId)
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"messageId\":\"" + messageId + "\",\"timestamp\":" + timestamp + "}"));
        // Runs the main looper so the receiver and anything posted to that looper have run; work
        // on other threads, such as the ack, still needs awaitRequest.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private int badge() {
        // -1 means no badge broadcast was seen; the last broadcast wins, since all broadcasts
        // since the test began are kept.
        int count = -1;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (BADGE.equals(intent.getAction())) {
                count = intent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    @Test
    public void messagesInBackgroundBecomeNotificationsAndAreAcked() throws Exception {
        // Makes a home app resolve the badge action for the badge checks below.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.home";
        launcher.activityInfo.name = "com.example.home.Badges";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), launcher);
        // After stop the flag is -1, so messages become notifications.
        launch().pause().stop();

        push("Hello", "m-1", NOW);
        // Every message uses id 1001, so a later one replaces the earlier one.
        Notification first = notifications().getNotification(1001);
        assertEquals("Hello", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("text of m-1", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.icon, first.icon);
        assertEquals(netcall.class.getName(), shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
        // Both defaults are on while neither voice nor vibrate is "0".
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, first.defaults);
        assertTrue(vibrating());
        assertEquals(1, badge());
        awaitRequest("POST /ngpush/mobile/ack {\"messageId\":\"m-1\"}");

        push("Again", "m-2", NOW);
        // The title gains the number of waiting messages, here 2; 条新消息 means "new messages".
        assertEquals("Again(2条新消息)", notifications().getNotification(1001).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(2, Server.getCount());
        assertEquals(2, Server.getUnread());
        assertEquals(2, badge());
        awaitRequest("POST /ngpush/mobile/ack {\"messageId\":\"m-2\"}");
    }

    @Test
    public void inFrontNoNotificationButAck() throws Exception {
        // launch leaves netcall resumed, flag 1.
        launch();

        push("Hello", "m-1", NOW);
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertEquals(0, Server.getUnread());
        awaitRequest("POST /ngpush/mobile/ack {\"messageId\":\"m-1\"}");
    }

    @Test
    public void voiceAndVibrateOff() throws Exception {
        JSConfigInfo.addKeyValue(app, "voice", "0");
        JSConfigInfo.addKeyValue(app, "vibrate", "0");

        // No launch here, so the flag is still 0, and 0 also leads to a notification.
        push("Hello", "m-1", NOW);
        // voice "0" drops DEFAULT_SOUND; DEFAULT_VIBRATE stays in defaults, yet vibrate "0" keeps
        // the vibrator off.
        assertEquals(Notification.DEFAULT_VIBRATE, notifications().getNotification(1001).defaults);
        assertFalse(vibrating());
    }

    @Test
    public void sameMessageTwiceOnceUntilCleanedTwoDaysLater() throws Exception {
        push("Hello", "m-1", NOW);
        awaitRequest("POST /ngpush/mobile/ack {\"messageId\":\"m-1\"}");
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // Notifications were cancelled above, so a null here proves the repeat made no new one.
        push("Hello", "m-1", NOW);
        assertNull(notifications().getNotification(1001));
        // The repeat is not counted, so count stays 1.
        assertEquals(1, Server.getCount());
        assertNoRequest("POST /ngpush/mobile/ack");

        // 2 * 24 * 3600 * 1000 = 172800000 ms, so this message is two days and 1 ms newer than
        // m-1's record, which then goes.
        push("Later", "m-2", NOW + 2 * 24 * 3600 * 1000L + 1);
        SQLiteDatabase db = new NGPushDBHelper(app).getReadableDatabase();
        // Polled, since the removal may finish after push returns.
        await(() -> DatabaseUtils.queryNumEntries(db, "ngpush_message", "message_id = ?", new String[] {"m-1"}) == 0);
        push("Hello", "m-1", NOW);
        // 1 (the first m-1) + 1 (m-2) + 1 (m-1 taken again) = 3.
        assertEquals(3, Server.getCount());
    }

    @Test
    public void messageAfterNetcallWasDestroyed() throws Exception {
        // With no activity left, the receiver alone must still show the notification and send the
        // ack.
        launch().pause().stop().destroy();

        push("Hello", "m-1", NOW);
        assertEquals("Hello", notifications().getNotification(1001).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        awaitRequest("POST /ngpush/mobile/ack {\"messageId\":\"m-1\"}");
    }
}
