/*
 * Stand-in for the modified Cordova's web view: a WebView that knows whether an activity that
 * its page started is in front.
 */
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

public class CordovaWebView extends WebView {
    public boolean otherActivityRunning;

    public CordovaWebView(Context context) {
        super(context);
    }
}
