/*
 * Stand-in for Cordova's Config: the start page that res/xml/config.xml names in
 * <content src="..."/>, under the app's www assets.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;

public class Config {
    private static String startUrl;

    static void init(Activity activity) {
        int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
        XmlResourceParser xml = activity.getResources().getXml(id);
        try {
            while (xml.next() != XmlResourceParser.END_DOCUMENT) {
                if (xml.getEventType() == XmlResourceParser.START_TAG && "content".equals(xml.getName())) {
                    String src = xml.getAttributeValue(null, "src");
                    startUrl = src.contains("://") ? src : "file:///android_asset/www/" + src;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("res/xml/config.xml can't be read", e);
        } finally {
            xml.close();
        }
    }

    public static String getStartUrl() {
        // This stays null when config.xml has no content tag, unlike Cordova, which falls back to
        // index.html under the www assets.
        return startUrl;
    }
}
