/*
 * Runs the app's Cordova web view with version-based first-launch handling and ends the user's
 * server session when the app goes away. On creation it starts push handling and compares the
 * version string stored in the "sharedXML" preferences with the installed versionCode: a match
 * loads the start page, and a mismatch stores the new code and opens the guide, whose result then
 * loads the page. The pause and resume callbacks notify the push singleton and set a state flag to
 * 1 or -1. On stop (unless another activity is running) and on destroy, a background thread asks
 * the server to close the session.
 */
package com.talvoria.i8;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.talvoria.cordova.server.Server;
import com.talvoria.guide.GuideActivity;
import com.talvoria.push.NGPush;
import com.talvoria.push.State;

import java.util.Date;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.JSConfigInfo;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class netcall extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enable WebView debugging for debuggable builds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        super.onCreate(savedInstanceState);
        super.init();
        NGPush.getInstance().init(this);
        SharedPreferences settings = getSharedPreferences("sharedXML", MODE_WORLD_READABLE);
        // The empty default never equals a versionCode string, so the first install always takes
        // the guide branch.
        String name = settings.getString("version", "");
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            if (name.equals(String.valueOf(info.versionCode))) {
                // The millisecond timestamp gives each launch a distinct URL.
                super.loadUrl(Config.getStartUrl() + "?time=" + new Date().getTime());
            } else {
                // First launch of this version: remember it and show the guide
                SharedPreferences.Editor edit = getSharedPreferences("sharedXML", MODE_WORLD_WRITEABLE).edit();
                edit.putString("version", String.valueOf(info.versionCode));
                edit.commit();
                Intent it = new Intent();
                it.setClass(this, GuideActivity.class);
                // Request code 1 is the one onActivityResult checks; the start page is not loaded
                // here.
                startActivityForResult(it, 1);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The start page loads only when the guide finishes with RESULT_OK and status "guide"; the
        // constant-first equals also handles a missing extra.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String extra = data.getStringExtra("status");
            if ("guide".equals(extra)) {
                super.loadUrl(Config.getStartUrl() + "?time=" + new Date().getTime());
            }
        }
    }

    @Override
    protected void onResume() {
        NGPush.getInstance().onResume(this);
        State.getInstance().setFlag(1);
        // A pending crop intent leaves otherActivityRunning set, so the later onStop keeps the
        // session open while that activity is in front.
        if (this.tmpIntent != null) {
            if (!"com.android.camera.action.CROP".equals(this.tmpIntent.getAction())) {
                this.appView.otherActivityRunning = false;
            }
            this.tmpIntent = null;
        } else {
            this.appView.otherActivityRunning = false;
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        NGPush.getInstance().onPause(this);
        State.getInstance().setFlag(-1);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Leaving for another activity does not close the session; a real stop does.
        if (!this.appView.otherActivityRunning) {
            closedNCSession();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // This runs unconditionally, so a second close request may follow the one sent from
        // onStop.
        closedNCSession();
        NGPush.getInstance().destroy(this);
        super.onDestroy();
    }

    // Tells the server to close the current user's session in the background
    private void closedNCSession() {
        final String url = Server.getServerURL();
        final String userId = Server.getUserID();
        // Without a user id no request is sent.
        if (userId != null && !"".equals(userId)) {
            new Thread() {
                @Override
                public void run() {
                    // Uri.encode escapes the user id so it can sit safely in the query string.
                    HttpGet httpGet = new HttpGet(url + "/plugins/uiauthentication/closed?username=" + Uri.encode(userId));
                    HttpClient httpClient = new DefaultHttpClient();
                    try {
                        HttpResponse response = httpClient.execute(httpGet);
                        // The close counts as successful only with status 200 and a body of
                        // exactly "0"; only then is "disconnectedSuccess" set to "1".
                        if (response.getStatusLine().getStatusCode() == 200
                                && EntityUtils.toString(response.getEntity()).equals("0")) {
                            JSConfigInfo.addKeyValue(netcall.this, "disconnectedSuccess", "1");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs after success or an exception alike, releasing the client's
                        // connections.
                        httpClient.getConnectionManager().shutdown();
                    }
                    super.run();
                }
            }.start();
        }
    }
}
