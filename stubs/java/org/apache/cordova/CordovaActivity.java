/*
 * Stand-in for the app's modified Cordova, which can't be had here: an Activity showing one
 * web view, with only the members that the app calls.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

public class CordovaActivity extends Activity {
    protected CordovaWebView appView;
    // The last intent started for a result, cleared by the app when it is back in front
    protected Intent tmpIntent;

    public void init() {
        Config.init(this);
        appView = new CordovaWebView(this);
        setContentView(appView);
    }

    public void loadUrl(String url) {
        appView.loadUrl(url);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        tmpIntent = intent;
        appView.otherActivityRunning = true;
        super.startActivityForResult(intent, requestCode);
    }
}
