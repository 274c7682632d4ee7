/*
 * Always returns a new plain NGNotification; the brand does not change it.
 */
package com.talvoria.push;

public class NGNotificationFactory {

    public static NGNotification getNotification(NGDeviceBrand brand) {
        return new NGNotification();
    }
}
