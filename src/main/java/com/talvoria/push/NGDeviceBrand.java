/*
 * The brands getBrandByDeviceInfo can name; anything not matched is OTHERS.
 */
package com.talvoria.push;

public enum NGDeviceBrand {
    HUAWEI,
    XIAOMI,
    OTHERS
}
