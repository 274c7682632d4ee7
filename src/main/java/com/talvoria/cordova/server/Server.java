/*
 * Keeps the server address, user id and both counters in static fields, so every caller in the
 * process shares one copy. Nothing here saves them, so they start as null and 0 in each new
 * process, and AppTestBase resets all four before each test.
 */
package com.talvoria.cordova.server;

/**
 * The app server's address and the logged-in user, set by the web page after login, and the
 * push message counters.
 */
public class Server {
    private static String serverURL;
    private static String userID;
    /**
     * MessageTest expects count to rise with each message taken but not with a repeated id, and
     * unread to rise only while netcall is not in front.
     */
    private static int count;
    private static int unread;

    public static String getServerURL() {
        return serverURL;
    }

    public static void setServerURL(String url) {
        serverURL = url;
    }

    public static String getUserID() {
        return userID;
    }

    public static void setUserID(String id) {
        userID = id;
    }

    public static int getCount() {
        return count;
    }

    public static void setCount(int c) {
        count = c;
    }

    public static int getUnread() {
        return unread;
    }

    public static void setUnread(int u) {
        unread = u;
    }
}
