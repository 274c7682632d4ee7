/*
 * Gathers Build's brand, manufacturer and model into JSON, then picks a brand from that JSON by
 * substring. getSystem tells MIUI apart from other Android by reading a system property through
 * reflection.
 */
package com.talvoria.push;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NGDevice {

    /**
     * 设备信息: brand, manufacturer, model
     */
    public static JSONObject getDeviceInfo(Context ctx) {
        JSONObject info = new JSONObject();
        try {
            info.put("brand", Build.BRAND);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    public static NGDeviceBrand getBrandByDeviceInfo(JSONObject info) throws JSONException {
        // The three fields are joined and lowercased, so any one of them naming the brand is
        // enough. For example, HUAWEI / HUAWEI / ELE-L29 gives "huawei huawei ele-l29", which is
        // HUAWEI. huawei is tested first, so text holding both names gives HUAWEI. getString
        // throws when a key is missing.
        String device = (info.getString("brand") + " " + info.getString("manufacturer") + " "
                + info.getString("model")).toLowerCase();
        if (device.contains("huawei")) {
            return NGDeviceBrand.HUAWEI;
        }
        if (device.contains("xiaomi")) {
            return NGDeviceBrand.XIAOMI;
        }
        return NGDeviceBrand.OTHERS;
    }

    /**
     * @return "miui" on MIUI, else "android"
     */
    public static String getSystem() {
        try {
            // SystemProperties is not public, so it is reached by reflection; any failure (class,
            // method or call) is printed and the result is android.
            Class<?> properties = Class.forName("android.os.SystemProperties");
            // get is static, hence the null target; an unset property returns the given default,
            // which isEmpty counts as not MIUI.
            String miui = (String) properties.getMethod("get", String.class, String.class)
                    .invoke(null, "ro.miui.ui.version.name", "");
            if (!TextUtils.isEmpty(miui)) {
                return "miui";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "android";
    }
}
