/*
 * Static helpers for a push client. Most of them store and read back small pieces of state (a push
 * ID, a cloud-registered version, an environment version, and auto-launch status with send and
 * receive timestamps) in the private "sharedXML" preferences file. Each setter writes one key with
 * apply(), and each getter returns a fixed default when its key is absent. The other helpers read
 * the package manager for a manifest meta-data value, the app's version code and the installed
 * packages tagged as system or not, and read the device's ANDROID_ID from secure settings. Nothing
 * is cached in fields, so every call reopens the preferences file by name.
 */
package com.talvoria.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class NGPushUtil {
    /**
     * Each value is a key in the "sharedXML" file, so changing one leaves data already stored
     * under the old key unreachable.
     */
    private static final String PUSH_ID = "ngpush_id";
    private static final String CLOUD_REGISTED_VERSION = "ngpush_registed_version";
    private static final String ENVIRONMENT_VERSION = "ngpush_environment_version";
    private static final String AUTO_LAUNCH_STATUS = "ngpush_auto_launch_status";
    private static final String AUTO_LAUNCH_SEND_AT = "ngpush_auto_launch_send_at";
    private static final String AUTO_LAUNCH_RECEIVE_AT = "ngpush_auto_launch_receive_at";
    private static final String LAST_AUTO_LAUNCH_STATUS = "ngpush_last_auto_launch_status";
    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * getter called right after this in the same process already sees the new status.
     */
    static void setAutoLaunchStatus(Context context, String status) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedXML", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(AUTO_LAUNCH_STATUS, status);
        editor.apply();
    }
    static String getAutoLaunchStatus(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedXML",
                Context.MODE_PRIVATE);
        // "UNKNOWN" is returned until setAutoLaunchStatus has stored a value.
        return sharedPreferences.getString(AUTO_LAUNCH_STATUS,"UNKNOWN");
    }

    static String getLastAutoLaunchStatus(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedXML",
                Context.MODE_PRIVATE);
        return sharedPreferences.getString(LAST_AUTO_LAUNCH_STATUS,"UNKNOWN");
    }

    static void setLastAutoLaunchStatus(Context context,String status) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedXML", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(LAST_AUTO_LAUNCH_STATUS, status);
        editor.apply();
    }

    /**
     * The timestamp is stored as a long under its own key, separate from the received time.
     */
    static void setAutoLaunchActionSendAt(Context context,long sendAt) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedXML",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(AUTO_LAUNCH_SEND_AT,sendAt);
        editor.apply();
    }
    static long getAutoLaunchActionSendAt(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedXML",
                Context.MODE_PRIVATE);
        // Returns 0 when no send time was ever stored, so 0 means no record.
        return sharedPreferences.getLong(AUTO_LAUNCH_SEND_AT,0);
    }

    static void setAutoLaunchActionReceivedAt(Context context,long receivedAt) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedXML",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(AUTO_LAUNCH_RECEIVE_AT,receivedAt);
        editor.apply();
    }
    static long getAutoLaunchActionReceivedAt(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedXML",
                Context.MODE_PRIVATE);
        // Returns 0 when no receive time was ever stored, matching the send-time getter.
        return sharedPreferences.getLong(AUTO_LAUNCH_RECEIVE_AT,0);
    }
    /**
     * Returns null if either argument is null, if the application has no meta-data bundle, or if
     * the package lookup throws NameNotFoundException.
     */
    static String getMetaValue(Context context, String metaKey) {
        Bundle metaData = null;
        String metaValue = null;
        if (context == null || metaKey == null) {
            return  null;
        }
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != ai) {
                metaData = ai.metaData;
            }
            if (null != metaData) {
                Object object = metaData.get(metaKey);
                // String.valueOf turns any stored type into text, so an integer 5 becomes "5". A
                // key that is missing from an existing bundle yields the four-letter string
                // "null", not a null reference.
                metaValue = String.valueOf(object);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return metaValue;
    }

    static String getDeviceUuid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
    }

    /**
     * Builds one InstalledAppInfo per package that PackageManager reports. Flags 0 request no
     * extra package details.
     */
    static List<InstalledAppInfo> listInstalledApp(Context context) {
        List<InstalledAppInfo> installedApps = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            boolean isSystem = false;
            // A package counts as system if either flag bit is set, so an updated system app is
            // marked as system as well.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)>0
                    || (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)>0) {
                isSystem = true;
            }
            // The label is converted with toString() because getApplicationLabel returns a
            // CharSequence.
            String name = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
            InstalledAppInfo info = new InstalledAppInfo();
            info.setName(name);
            info.setPackageName(packageInfo.packageName);
            info.setSystem(isSystem);
            installedApps.add(info);
        }
        return installedApps;
    }

    /**
     * Returns versionCode as decimal text, for example 42 becomes "42". A lookup failure is passed
     * to the caller instead of being caught here.
     */
    static String getAppVersion(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        return String.valueOf(pinfo.versionCode);
    }

    static String getCloudRegistedVersion(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedXML",
                Context.MODE_PRIVATE);
        // Returns an empty string until setCloudRegistedVersion has stored a version.
        return sharedPreferences.getString(CLOUD_REGISTED_VERSION, "");
    }

    static void setCloudRegistedVersion(Context context, String version) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedXML", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CLOUD_REGISTED_VERSION, version);
        editor.apply();
    }

    static String getEnvironmentVersion(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedXML",
                Context.MODE_PRIVATE);
        // Returns an empty string until setEnvironmentVersion has stored a value.
        return sharedPreferences.getString(ENVIRONMENT_VERSION, "");
    }

    static void setEnvironmentVersion(Context context, String environmentVersion) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedXML", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(ENVIRONMENT_VERSION, environmentVersion);
        editor.apply();
    }

    /**
     * Overwrites any earlier push ID under the same key, and getPushId sees the new value at once.
     */
    static void setPushId(Context context, String pushId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedXML", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PUSH_ID, pushId);
        editor.apply();
    }

    static String getPushId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedXML",
                Context.MODE_PRIVATE);
        // Returns an empty string when no push ID has been stored.
        return sharedPreferences.getString(PUSH_ID, "");
    }

    /**
     * Plain mutable holder filled by listInstalledApp through its setters, with no validation of
     * the values.
     */
    static class InstalledAppInfo {
        private boolean isSystem;
        private String name;
        private String packageName;

        public boolean isSystem() {
            return isSystem;
        }

        public void setSystem(boolean system) {
            isSystem = system;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }
    }
}
