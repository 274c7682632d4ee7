/*
 * Checks the push module's start-up work through what it writes and what reaches the test server:
 * the token file properties/ngpush_token.json, ngpush.log, toasts, and the environment,
 * auto-launch and device POSTs. The device is registered only after all four ids have been
 * persisted, with an empty Huawei id counting, and again only when one changes. The environment is
 * posted once per version unless it is refused. The auto-launch status is posted when it differs
 * from the last one sent.
 */
package com.talvoria.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.talvoria.AppTestBase;
import com.talvoria.i8.netcall;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


public class PushTest extends AppTestBase {
    private static final String ENVIRONMENT = "POST /ngpush/mobile/environment {";
    private static final String AUTO_LAUNCH = "POST /ngpush/mobile/environment/autolaunch ";
    private static final String DEVICE = "POST /ngpush/mobile/device ";

    /**
     * The file holds the ids as persisted, e.g. Baidu's whole "user-1,channel-1".
     */
    private JSONObject tokens() throws Exception {
        File file = new File(app.getFilesDir(), "properties/ngpush_token.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    private static JSONObject body(String request) throws Exception {
        // The JSON body starts at the request line's first brace.
        return new JSONObject(request.substring(request.indexOf('{')));
    }

    @Test
    public void withoutHmsTheHuaweiIdIsEmptyAndTheFailureLogged() throws Exception {
        // A Huawei manufacturer without HMS installed makes the Huawei id request fail with code
        // 1.
        ShadowBuild.setManufacturer("HUAWEI");
        launch();

        // The failure still stores an empty Huawei id.
        assertEquals("", tokens().getString(NGPush.HUAWEI_ID));
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "ngpush.log").toPath()), "UTF-8");
        // The log text means "Huawei push failed to get id: 1", and the toast below asks the user
        // to install Huawei Mobile Services from the Huawei app market.
        assertTrue(log, log.contains("华为推送获取id失败：1"));
        assertEquals("为保证推送效果,请打开华为应用市场下载华为移动服务", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hmsBranches() throws Exception {
        // no toast on other devices
        launch().pause().stop().destroy();
        // The default manufacturer is not HUAWEI, so no toast is shown.
        assertEquals(0, ShadowToast.shownToastCount());

        // with HMS installed, the token is asked for
        PackageInfo hms = new PackageInfo();
        hms.packageName = "com.huawei.hwid";
        shadowOf(app.getPackageManager()).installPackage(hms);
        // Deleting the file first lets the check below show that the token request wrote nothing
        // yet.
        new File(app.getFilesDir(), "properties/ngpush_token.json").delete();
        launch();
        // A HuaweiPush log line shows the token request ran.
        await(() -> !ShadowLog.getLogsForTag("HuaweiPush").isEmpty());
        assertFalse(new File(app.getFilesDir(), "properties/ngpush_token.json").exists());
    }

    @Test
    public void allFourIdsRegisterTheDeviceOnceAndAgainWhenChanged() throws Exception {
        launch();
        NGPush push = NGPush.getInstance();
        // Only the channel part of Baidu's "user,channel" is sent; the file keeps the whole value.
        push.persistToken(app, NGPush.BAIDU_ID, "user-1,channel-1");
        push.persistToken(app, NGPush.JPUSH_ID, "jpush-1");
        push.persistToken(app, NGPush.MI_ID, "mi-1");

        // Three ids persisted here plus the empty Huawei id from start-up make four, so the device
        // POST goes out.
        JSONObject sent = body(awaitRequest(DEVICE));
        assertEquals("channel-1", sent.getString(NGPush.BAIDU_ID));
        assertEquals("jpush-1", sent.getString(NGPush.JPUSH_ID));
        assertEquals("mi-1", sent.getString(NGPush.MI_ID));
        assertEquals("", sent.getString(NGPush.HUAWEI_ID));
        assertEquals("device-1", sent.getString(NGPush.DEVICE_ID));
        assertEquals("com.talvoria.i8", sent.getString("packageName"));
        assertTrue(sent.has("brand") && sent.has("manufacturer") && sent.has("model"));
        JSONObject kept = tokens();
        assertEquals("user-1,channel-1", kept.getString(NGPush.BAIDU_ID));
        assertEquals("jpush-1", kept.getString(NGPush.JPUSH_ID));
        // Both values are written after the answer, so they are polled.
        await(() -> "1".equals(NGPushUtil.getCloudRegistedVersion(app)) && !NGPushUtil.getPushId(app).isEmpty());
        Map<String, String> user = NGPush.getUserInfo(app);
        assertEquals("mi-1", user.get(NGPush.MI_ID));
        assertEquals("", user.get(NGPush.HUAWEI_ID));

        // Persisting the same JPush value sends nothing; a new Mi value sends a new POST.
        push.persistToken(app, NGPush.JPUSH_ID, "jpush-1");
        assertNoRequest(DEVICE);
        push.persistToken(app, NGPush.MI_ID, "mi-2");
        assertEquals("mi-2", body(awaitRequest(DEVICE)).getString(NGPush.MI_ID));
    }

    @Test
    public void registrationWaitsForEveryId() throws Exception {
        launch();
        NGPush push = NGPush.getInstance();
        push.persistToken(app, NGPush.MI_ID, "mi-1");
        // With JPush never persisted and Baidu empty, no request goes out and no registered
        // version is stored.
        push.persistToken(app, NGPush.BAIDU_ID, "");
        assertNoRequest(DEVICE);
        assertEquals("", NGPushUtil.getCloudRegistedVersion(app));
    }

    @Test
    public void environmentIsPostedOncePerVersion() throws Exception {
        launch().pause().stop().destroy();

        JSONObject sent = body(awaitRequest(ENVIRONMENT));
        // Robolectric has no Huawei framework, HMS or MIUI, so all three are false.
        assertFalse(sent.getBoolean("hwFramework"));
        assertFalse(sent.getBoolean("hwMobileService"));
        assertFalse(sent.getBoolean("miui"));
        assertEquals("device-1", sent.getString("deviceId"));
        assertEquals("com.talvoria.i8", sent.getString("packageName"));
        // The first launch reports UNKNOWN; later launches report ON or OFF.
        assertEquals("UNKNOWN", sent.getString("autoLaunch"));
        // Version "1" and a push id are stored only after the server accepts the POST, so they are
        // polled.
        await(() -> "1".equals(NGPushUtil.getEnvironmentVersion(app)) && !NGPushUtil.getPushId(app).isEmpty());

        launch();
        // Same version, so no second environment POST.
        assertNoRequest(ENVIRONMENT);
    }

    @Test
    public void environmentRefusedIsPostedAgain() throws Exception {
        // With no device id the environment is refused: no version is stored and the next launch
        // posts again.
        android.provider.Settings.Secure.putString(app.getContentResolver(), "android_id", null);
        launch().pause().stop().destroy();
        awaitRequest(ENVIRONMENT);

        launch();
        awaitRequest(ENVIRONMENT);
        assertEquals("", NGPushUtil.getEnvironmentVersion(app));
    }

    @Test
    public void autoLaunchStatusIsPostedWhenItChanges() throws Exception {
        launch().pause().stop().destroy();
        // Idling the main looper delivers the auto-launch broadcast to NGPushMessageReceiver.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> !NGPushUtil.getPushId(app).isEmpty());

        ActivityController<netcall> second = launch();
        JSONObject sent = body(awaitRequest(AUTO_LAUNCH));
        // The broadcast arrived, so the status is ON; pushId is the one stored after the
        // environment POST.
        assertEquals("ON", sent.getString("autoLaunch"));
        assertEquals(NGPushUtil.getPushId(app), sent.getString("pushId"));
        // The send time reads 0 once the status POST has been handled.
        await(() -> NGPushUtil.getAutoLaunchActionSendAt(app) == 0);
        second.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        launch();
        // Still ON, so nothing is posted.
        assertNoRequest(AUTO_LAUNCH);
    }

    @Test
    public void autoLaunchNotReceivedIsOff() throws Exception {
        // the system keeps the broadcast from the app, as an auto-start blocker does
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // Robolectric registers the manifest's receivers too, so NGPushMessageReceiver is
            // removed with the rest.
            app.unregisterReceiver(receiver.getBroadcastReceiver());
        }
        launch().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        launch();
        // The broadcast never arrived, so the next launch reports OFF.
        assertEquals("OFF", body(awaitRequest(AUTO_LAUNCH)).getString("autoLaunch"));
    }
}
