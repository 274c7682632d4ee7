/*
 * Drives netcall through launch, the guide, pause, stop and destroy, and checks what it loads,
 * starts, stores and sends. The first launch of a version code stores that code as "version" in
 * sharedXML and starts GuideActivity for result with code 1 instead of loading the page. The start
 * page loads only after the guide returns RESULT_OK. Stopping or destroying with a server URL and
 * a user id set sends GET plugins/uiauthentication/closed, and a 200 "0" answer stores
 * disconnectedSuccess "1" in JSConfigInfo.
 */
package com.talvoria.i8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talvoria.AppTestBase;
import com.talvoria.cordova.server.Server;
import com.talvoria.guide.GuideActivity;
import com.talvoria.push.State;

import org.apache.cordova.JSConfigInfo;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class NetcallTest extends AppTestBase {
    /**
     * A regex for the start page with a numeric time query, e.g. index.html?time=123; the
     * backslashes escape the question mark.
     */
    private static final String START_PAGE = "file:///android_asset/www/index.html\\?time=\\d+";
    private static final String CLOSED = "GET /plugins/uiauthentication/closed?username=alice";

    private static String loaded(netcall activity) {
        // Null means the web view has loaded nothing yet.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void firstLaunchStartsPushStoresVersionAndShowsGuide() throws Exception {
        netcall activity = launch().get();

        ShadowActivity.IntentForResult guide = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GuideActivity.class.getName(), guide.intent.getComponent().getClassName());
        assertEquals(1, guide.requestCode);
        // The app's version code is 1 until the upgrade test raises it to 2.
        assertEquals("1", activity.getSharedPreferences("sharedXML", Context.MODE_PRIVATE).getString("version", ""));
        assertNull(loaded(activity));
        // Even on the first launch, push start-up posts the environment.
        awaitRequest("POST /ngpush/mobile/environment {");
    }

    @Test
    public void guideTapLoadsStartPageAndBackLoadsNothing() throws Exception {
        netcall activity = launch().get();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;

        // Back comes first: the guide finishes with RESULT_CANCELED and a null intent, and netcall
        // must still load nothing.
        GuideActivity back = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        back.onBackPressed();
        // Delivers the guide's result to netcall's onActivityResult, as the system would when the
        // guide finishes.
        shadowOf(activity).receiveResult(intent, shadowOf(back).getResultCode(), shadowOf(back).getResultIntent());
        assertNull(loaded(activity));

        // A second guide built from the same intent covers the tap path.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        guide.findViewById(R.id.guide_pic).performClick();
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(guide).getResultIntent());
        assertTrue(loaded(activity), loaded(activity).matches(START_PAGE));
    }

    @Test
    public void reopenedInTheSameProcessSameVersionLoadsStartPageAndNewVersionShowsGuide() throws Exception {
        ActivityController<netcall> first = launch();
        shadowOf(first.get()).getNextStartedActivity();
        first.pause().stop().destroy();

        // Same process and same stored version, so no guide starts and the page loads at once.
        netcall again = launch().get();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(loaded(again).matches(START_PAGE));
        again.finish();

        // The installed versionCode now differs from the stored "1", so netcall shows the guide
        // again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        netcall upgraded = launch().get();
        assertEquals(GuideActivity.class.getName(),
                shadowOf(upgraded).getNextStartedActivity().getComponent().getClassName());
        assertNull(loaded(upgraded));
    }

    @Test
    public void resumeAndPauseSetStateAndReturnClearsOtherActivityExceptCrop() throws Exception {
        ActivityController<netcall> controller = launch();
        netcall activity = controller.get();
        // setup ends with resume, which sets the flag to 1.
        assertEquals(1, State.getInstance().getFlag());

        // After the crop request (code 2) returns, otherActivityRunning stays set; after the PICK
        // request (code 3) it is cleared on resume.
        activity.startActivityForResult(new Intent("com.android.camera.action.CROP"), 2);
        controller.pause();
        assertEquals(-1, State.getInstance().getFlag());
        controller.resume();
        assertTrue(webView(activity).otherActivityRunning);

        activity.startActivityForResult(new Intent(Intent.ACTION_PICK), 3);
        controller.pause().resume();
        assertFalse(webView(activity).otherActivityRunning);
    }

    @Test
    public void stopAndDestroyCloseTheSession() throws Exception {
        // Pointing the server URL at the test server with a user set makes stop send the closed
        // request.
        Server.setServerURL("http://127.0.0.1:" + server.port());
        Server.setUserID("alice");
        ActivityController<netcall> controller = launch();

        controller.pause().stop();
        awaitRequest(CLOSED);
        // The flag is written only after the answer is handled, so it is polled.
        await(() -> "1".equals(JSConfigInfo.getKeyValue(app, "disconnectedSuccess")));

        // a user id with a space goes out encoded
        Server.setUserID("bob smith");
        // destroy after stop closes again, using the user id current at that moment.
        controller.destroy();
        awaitRequest("GET /plugins/uiauthentication/closed?username=bob%20smith");
    }

    @Test
    public void sessionIsKeptOrNotRecorded() throws Exception {
        // another answer than 200 "0" records nothing
        Server.setServerURL("http://127.0.0.1:" + server.port() + "/elsewhere");
        Server.setUserID("alice");
        ActivityController<netcall> controller = launch();
        controller.pause().stop();
        // The path is appended to the server URL, so /elsewhere comes first.
        awaitRequest("GET /elsewhere/plugins/uiauthentication/closed?username=alice");
        // Half a second gives any answer time to be handled before the check that nothing was
        // stored.
        Thread.sleep(500);
        assertEquals("", JSConfigInfo.getKeyValue(app, "disconnectedSuccess"));

        // stopping while an activity that netcall started is in front closes nothing
        Server.setServerURL("http://127.0.0.1:" + server.port());
        // Brings netcall back to the front so that it can start the PICK activity.
        controller.start().resume();
        controller.get().startActivityForResult(new Intent(Intent.ACTION_PICK), 3);
        controller.pause().stop();
        assertNoRequest(CLOSED);

        // with no user id, no request goes out
        Server.setUserID("");
        // An empty user id counts as none.
        controller.destroy();
        assertNoRequest(CLOSED);
    }
}
