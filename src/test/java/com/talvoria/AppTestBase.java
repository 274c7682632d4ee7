/*
 * Before each test, starts a test server on port 0 (its port is read back from port()), routes the
 * app's HTTP through it, gives the device an id and resets the static Server and State values that
 * would otherwise carry over between tests. launch builds netcall through its whole start-up and
 * records the push module's thread pool. After each test, every recorded pool is drained and the
 * NGPush singleton is cleared by reflection, then the server stops. The helpers poll with time
 * limits because push work runs on other threads.
 */
package com.talvoria;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.provider.Settings;
import android.view.ViewGroup;

import com.talvoria.cordova.server.Server;
import com.talvoria.i8.netcall;
import com.talvoria.push.NGPush;
import com.talvoria.push.State;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** Each test: a fresh app, the stand-in servers reached as the app reaches them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected StandInServer server;
    private final List<ExecutorService> pools = new ArrayList<>();

    @Before
    public void startServers() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer(0);
        // The proxy sends the app's plain HTTP to the test server, whatever host the request
        // names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // PushTest expects this value to be sent as deviceId.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Static values survive from one test to the next in the same JVM.
        Server.setServerURL(null);
        Server.setUserID(null);
        Server.setCount(0);
        Server.setUnread(0);
        State.getInstance().setFlag(0);
    }

    // The push module's work ends before the next test's servers start, and its singleton goes.
    @After
    public void stopServers() throws Exception {
        // The singleton may exist without launch having recorded its pool, so it is looked up once
        // more; shutting down one pool twice does nothing more.
        trackPushPool();
        for (ExecutorService pool : pools) {
            pool.shutdown();
            // shutdown lets queued tasks finish, and the wait of up to 10 seconds keeps one test's
            // push work from reaching the next test's server.
            pool.awaitTermination(10, SECONDS);
        }
        // Clearing the private static INSTANCE means the next test does not see this test's
        // NGPush.
        pushInstance().set(null, null);
        server.stop();
    }

    protected ActivityController<netcall> launch() throws Exception {
        // setup runs create, start, postCreate, resume and visible, so netcall is in front (State
        // flag 1) when this returns.
        ActivityController<netcall> controller = Robolectric.buildActivity(netcall.class).setup();
        trackPushPool();
        return controller;
    }

    protected static CordovaWebView webView(netcall activity) {
        // Takes the Cordova web view as the first child of the content frame; another layout would
        // make this cast fail.
        return (CordovaWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected String awaitRequest(String start) throws InterruptedException {
        // Requests are consumed in order, so lines before the match are gone for later calls. Each
        // poll waits up to 10 seconds, so the search ends only after 10 quiet seconds.
        for (String request; (request = server.requests.poll(10, SECONDS)) != null; ) {
            if (request.startsWith(start)) {
                return request;
            }
        }
        // fail throws, so the return below is never reached.
        fail("no request " + start);
        return null;
    }

    protected void assertNoRequest(String start) throws InterruptedException {
        // Drains requests until one second passes with none. Only a line starting with start makes
        // assertNull fail, with that line as the message.
        for (String request; (request = server.requests.poll(1, SECONDS)) != null; ) {
            assertNull(request, request.startsWith(start) ? request : null);
        }
    }

    protected static void await(Callable<Boolean> condition) throws Exception {
        // Checks up to 100 times, 100 ms apart (about 10 seconds), then once more, so a condition
        // met during the last sleep still passes.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        if (!condition.call()) {
            fail("condition not met in time");
        }
    }

    private void trackPushPool() throws Exception {
        Object push = pushInstance().get(null);
        if (push != null) {
            // A private field name; renaming it in NGPush makes these tests throw
            // NoSuchFieldException.
            Field pool = NGPush.class.getDeclaredField("cachedThreadPool");
            pool.setAccessible(true);
            pools.add((ExecutorService) pool.get(push));
        }
    }

    private static Field pushInstance() throws NoSuchFieldException {
        Field instance = NGPush.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        return instance;
    }
}
