/*
 * Sets up four push SDKs (Huawei HMS, JPush, Baidu and Xiaomi), collects their tokens into a JSON
 * file, registers the combined set with a push server, and dedupes incoming message ids in a local
 * SQLite table. init must run first: it opens the database, starts every SDK, then queues one-time
 * environment and auto-launch reports. Tokens arrive through persistToken, which merges them into
 * the file and hands the full set to registerDeviceOnCloud, which only posts once all four are
 * usable. Network calls, the Huawei token fetch and table cleanup all run on one shared cached
 * thread pool. destroy shuts that pool down, clears the singleton, then sends the auto-launch
 * probe broadcast that the next init evaluates.
 */
package com.talvoria.push;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.android.pushservice.PushManager;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;
import com.talvoria.log.NGLog;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class NGPush {

    /**
     * Singleton slot; destroy sets it back to null so the next getInstance builds a fresh object
     * with a new thread pool.
     */
    private static NGPush INSTANCE;

    /**
     * Shared by every background task here (HTTP posts, Huawei token fetch, table cleanup); once
     * destroy calls shutdown, no new tasks can be submitted to it.
     */
    private ExecutorService cachedThreadPool;

    /**
     * Built in init; getHuaweiToken checks its connection state before requesting a token.
     */
    private HuaweiApiClient client;

    /**
     * Both database handles come from this helper; initDB fills all three fields together, and
     * insertMessageId re-runs initDB when any of them is null.
     */
    private NGPushDBHelper pushDBHelper;
    private SQLiteDatabase readableDB;
    private SQLiteDatabase writableDB;

    /**
     * Lazily creates the singleton; synchronized on the class so concurrent first calls cannot
     * build two instances and two pools.
     */
    public static synchronized NGPush getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NGPush();
        }
        return INSTANCE;
    }

    private NGPush() {
        cachedThreadPool = Executors.newCachedThreadPool();
    }

    /**
     * Opens the message table's database; it must run before insertMessageId, cleanDB or
     * findRecordByMessageId touch either handle.
     */
    private void initDB(Context ctx) {
        pushDBHelper = new NGPushDBHelper(ctx);
        writableDB = pushDBHelper.getWritableDatabase();
        readableDB = pushDBHelper.getReadableDatabase();
    }

    /**
     * Order matters: the database opens first, then the HMS client connects asynchronously, so its
     * callbacks may fire after init returns. The other three SDKs start next, and the two
     * background reports are queued last.
     */
    public synchronized void init(final Context ctx) {

        initDB(ctx);

        client = new HuaweiApiClient.Builder(ctx)
                .addApi(HuaweiPush.PUSH_API)
                .addConnectionCallbacks(new HuaweiApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected() {
                        getHuaweiToken();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .addOnConnectionFailedListener(new HuaweiApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        // Records an empty Huawei id so the token set can still count as complete.
                        // registerDeviceOnCloud only needs the Huawei id to be non-null, so a
                        // device whose HMS connection fails can still register with the other
                        // three ids.
                        persistToken(ctx, HUAWEI_ID, "");
                        try {
                            NGLog.getInstance(ctx).writeExToFile("华为推送获取id失败：" + connectionResult.getErrorCode());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.d("NGPUSH", "" + connectionResult.getErrorCode());
                        JSONObject info = NGDevice.getDeviceInfo(ctx);
                        try {
                            String brand = info.getString("brand");
                            String manufacturer = info.getString("manufacturer");
                            String model = info.getString("model");

                            // Toasts appear only on devices reporting huawei as brand,
                            // manufacturer or model, compared in lower case; other error codes
                            // stay silent. A JSONException from a missing device field lands in
                            // the catch below.
                            if ("huawei".equals(brand.toLowerCase())
                                    || "huawei".equals(manufacturer.toLowerCase())
                                    || "huawei".equals(model.toLowerCase())) {
                                switch (connectionResult.getErrorCode()) {
                                    case 1:
                                        //华为移动服务未安装，需引导安装华为移动服务
                                        Toast.makeText(ctx, "为保证推送效果,请打开华为应用市场下载华为移动服务", Toast.LENGTH_LONG).show();
                                        break;
                                    case 2:
                                        //华为移动服务版本过低，需引导更新华为移动服务
                                        Toast.makeText(ctx, "为保证推送效果,请打开华为应用市场升级华为移动服务", Toast.LENGTH_LONG).show();
                                        break;
                                    default:
                                        break;
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .build();

        // Asynchronous; the outcome is reported only through onConnected or onConnectionFailed.
        client.connect();

        JPushInterface.setDebugMode(false);
        JPushInterface.init(ctx);

        // Baidu push starts with the value NGPushUtil returns for the api_key meta key.
        PushManager.startWork(ctx, 0,
                NGPushUtil.getMetaValue(ctx, "api_key"));

        // Both Xiaomi values have their first two characters dropped before they are passed to
        // registerPush.
        String appId = NGPushUtil.getMetaValue(ctx, "com.talvoria.push.mi.appid").substring(2);
        String appKey = NGPushUtil.getMetaValue(ctx, "com.talvoria.push.mi.appkey").substring(2);

        MiPushClient.registerPush(ctx, appId, appKey);

        // 检测是否需要发送设备环境信息
        sendMobileEnvironmentInfo(ctx);
        // 检测自启动发送状况
        checkAutoLaunchStatus(ctx);
    }

    /**
     * Pure pass-throughs to JPush's pause and resume hooks.
     */
    public void onPause(Context ctx) {
        JPushInterface.onPause(ctx);
    }

    public void onResume(Context ctx) {
        JPushInterface.onResume(ctx);
    }

    /**
     * Closes both handles and the helper, stops the pool and clears the singleton. The auto-launch
     * broadcast can come last because it runs synchronously and uses only NGPushUtil state and a
     * broadcast, not the pool or the database.
     */
    public synchronized void destroy(Context ctx) {
        writableDB.close();
        readableDB.close();
        pushDBHelper.close();
        cachedThreadPool.shutdown();
        INSTANCE = null;
        // 发送自启动
        sendAutoLaunchAction(ctx);
    }

    /**
     * Called from onConnected. The token request blocks on await, so it runs on the pool rather
     * than on the callback thread; the returned result is not read here.
     */
    private void getHuaweiToken() {
        if (client.isConnected()) {
            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    PendingResult<TokenResult> tokenResult = HuaweiPush.HuaweiPushApi.getToken(client);
                    tokenResult.await();
                }
            });
        }
    }

    /**
     * Keys shared by the token file, the registration payload and the ngpush preferences.
     */
    public static final String DEVICE_ID = "deviceId";
    public static final String HUAWEI_ID = "huaweiId";
    public static final String BAIDU_ID = "baiduId";
    public static final String JPUSH_ID = "jpushId";
    public static final String MI_ID = "miId";

    private static final String TAG = NGPush.class.getName();
    private static final String SERVER_ADDRESS = "http://push.server.example";

    private static final String ACK_URL = SERVER_ADDRESS + "/ngpush/mobile/ack";

    /**
     * Fire-and-forget acknowledgement: posts {"messageId": id} as UTF-8 JSON and only logs the
     * response code. The response body is never read, and failures are logged, not retried.
     */
    public void ack(final String messageId) {
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(ACK_URL);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("charset", "utf-8");
                    JSONObject data = new JSONObject();

                    try {
                        data.put("messageId", messageId);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    byte[] postData = data.toString().getBytes("UTF-8");
                    // The length is taken from the encoded bytes, not from the string, so
                    // multi-byte characters are counted correctly.
                    connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
                    connection.setUseCaches(false);
                    connection.setDoOutput(true);

                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.write(postData);
                    wr.close();

                    int responseCode = connection.getResponseCode();
                    connection.disconnect();
                    Log.d(TAG, "response code" + responseCode);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    private static final String ENVIRONMENT_URL = SERVER_ADDRESS + "/ngpush/mobile/environment";

    public static final String AUTO_LAUNCH_ACTION = "com.talvoria.push.AUTO_LAUNCH";
    private static final String AUTO_LAUNCH_URL = SERVER_ADDRESS + "/ngpush/mobile/environment/autolaunch";

    private static final String TOKEN_PERSIST_FILE_NAME = "ngpush_token.json";

    /**
     * Read-modify-write of the token file that keeps existing keys and overwrites only key. For
     * example, a file holding {"baiduId":"x"} plus persistToken(ctx, HUAWEI_ID, "") becomes
     * {"baiduId":"x","huaweiId":""}. It is synchronized so two token callbacks on this instance
     * cannot interleave their reads and writes, and every call triggers a registration attempt.
     */
    public synchronized void persistToken(Context ctx, String key, String value) {

        File cacheDirectory = DirectoryUtil.getPropertiesDirectory(ctx);
        File persistFile = new File(cacheDirectory, TOKEN_PERSIST_FILE_NAME);

        try {

            JSONObject json = new JSONObject();

            // A new file starts from an empty object. An existing file's lines are concatenated
            // without separators, which JSON parsing tolerates.
            if (!persistFile.exists()) {
                persistFile.createNewFile();
            } else {
                // load
                BufferedReader reader =
                        new BufferedReader(new FileReader(persistFile));
                StringBuilder stringBuilder = new StringBuilder();

                try {
                    String line = reader.readLine();
                    while (line != null) {
                        stringBuilder.append(line);
                        line = reader.readLine();
                    }
                } finally {
                    reader.close();
                }

                json = new JSONObject(stringBuilder.toString());
            }

            json.put(key, value);

            // write
            FileOutputStream stream = new FileOutputStream(persistFile);
            try {
                // Replaces the whole file with the merged object rather than appending to it.
                stream.write(json.toString().getBytes());
            } finally {
                stream.close();
            }

            // Passes the merged object, so registration sees every token gathered so far, not just
            // the one just stored.
            registerDeviceOnCloud(ctx, json);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so registrations stay serialized even across instances created after destroy.
     */
    private static final Object REGISTER_LOCK = new Object();

    /**
     * Runs on the pool and posts the device only when all four ids are usable. Huawei and Mi ids
     * need only be present, so an empty string counts, while Baidu and JPush ids must be
     * non-empty. A missing JPush id falls back to the SDK's current registration id. Any
     * exception, including a failed post, is printed and swallowed.
     */
    public void registerDeviceOnCloud(final Context ctx, final JSONObject tokens) {
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (REGISTER_LOCK) {
                        String huaweiId = null;
                        String baiduId = null;
                        String jpushId = null;
                        String miId = null;
                        if (tokens.has(HUAWEI_ID)) {
                            huaweiId = tokens.getString(HUAWEI_ID);
                        }
                        if (tokens.has(BAIDU_ID)) {
                            baiduId = tokens.getString(BAIDU_ID);
                        }
                        if (tokens.has(JPUSH_ID)) {
                            jpushId = tokens.getString(JPUSH_ID);
                        }
                        if (tokens.has(MI_ID)) {
                            miId = tokens.getString(MI_ID);
                        }

                        // 获取JPUSH ID
                        if (jpushId == null) {
                            jpushId = JPushInterface.getRegistrationID(ctx);
                        }

                        boolean huaweiIdValid = false;
                        boolean baiduIdValid = false;
                        boolean jpushIdValid = false;
                        boolean miIdValid = false;

                        if (huaweiId != null) {
                            huaweiIdValid = true;
                        }
                        if (baiduId != null && !baiduId.isEmpty()) {
                            baiduIdValid = true;
                        }
                        if (jpushId != null && !jpushId.isEmpty()) {
                            jpushIdValid = true;
                        }
                        if (miId != null) {
                            miIdValid = true;
                        }

                        if (huaweiIdValid && baiduIdValid
                                && jpushIdValid && miIdValid) {
                            String deviceId = NGPushUtil.getDeviceUuid(ctx);
                            String registedVersion = NGPushUtil.getCloudRegistedVersion(ctx);
                            String versionName = NGPushUtil.getAppVersion(ctx);

                            // Skips the post when this app version is already registered and
                            // neither the Huawei nor the Mi id differs from the stored copy; an
                            // empty id counts as unchanged. A new app version always forces
                            // re-registration.
                            if (registedVersion.equals(versionName)) {
                                // 检测当前id是否有改变
                                Map<String, String> userInfo = getUserInfo(ctx);
                                if ((TextUtils.isEmpty(huaweiId) || huaweiId.equals(userInfo.get(HUAWEI_ID)))
                                        && (TextUtils.isEmpty(miId) || miId.equals(userInfo.get(MI_ID)))) {
                                    return;
                                }
                            }

                            try {
                                // Stores the Huawei and Mi ids that getUserInfo later compares
                                // against. Baidu and JPush ids are not kept here, so a change in
                                // those alone never forces a re-post within one registered
                                // version.
                                SharedPreferences sp = ctx.getSharedPreferences("ngpush", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString(HUAWEI_ID, huaweiId);
                                editor.putString(MI_ID, miId);
                                editor.commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            JSONObject data = new JSONObject();

                            data.put(HUAWEI_ID, huaweiId);
                            data.put(MI_ID, miId);
                            data.put(JPUSH_ID, jpushId);
                            // 取baiduId
                            if (!baiduId.isEmpty()) {
                                // Keeps only the second comma-separated part, e.g. "a,b" becomes
                                // "b".
                                String[] baiduIds = baiduId.split(",");
                                baiduId = baiduIds[1];
                            }
                            data.put(BAIDU_ID, baiduId);

                            data.put(DEVICE_ID, deviceId);
                            data.put("packageName", ctx.getPackageName());

                            JSONObject systemInfo = NGDevice.getDeviceInfo(ctx);

                            // Device info keys are copied in after the ids, so a device-info key
                            // with the same name would overwrite the earlier value.
                            Iterator<String> keys = systemInfo.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                data.put(key, systemInfo.getString(key));
                            }

                            JSONObject result = httpPost(REGISTER_DEVICE_URL, data);
                            int resultCode = result.getInt("code");
                            // Only a 200 response records the version and stores the response body
                            // as the push id. Any other code leaves the version unrecorded, so the
                            // next token update retries.
                            if (resultCode == 200) {
                                NGPushUtil.setCloudRegistedVersion(ctx, versionName);
                                String pushId = result.getString("data");
                                NGPushUtil.setPushId(ctx, pushId);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static final String REGISTER_DEVICE_URL = SERVER_ADDRESS + "/ngpush/mobile/device";

    /**
     * Returns the last stored Huawei and Mi ids, each defaulting to an empty string when none was
     * saved.
     */
    public static Map<String, String> getUserInfo(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("ngpush", Context.MODE_PRIVATE);

        String huaweiId = sp.getString(HUAWEI_ID, "");
        String miId = sp.getString(MI_ID, "");

        Map<String, String> userInfoMap = new HashMap<>();
        userInfoMap.put(HUAWEI_ID, huaweiId);
        userInfoMap.put(MI_ID, miId);

        return userInfoMap;
    }

    private static final String HW_FRAMEWORK_PACKAGE_NAME = "com.huawei.android.hsf";
    private static final String HW_MOBILE_SERVICES_PACKAGE_NAME = "com.huawei.hwid";

    /**
     * Posts installed-service and ROM flags once per app version; the stored environment version
     * is compared with the current one before any work is queued. autoLaunch is always sent as
     * UNKNOWN here, and checkAutoLaunchStatus reports the resolved state. A NameNotFoundException
     * from the version lookup skips the report.
     */
    private void sendMobileEnvironmentInfo(final Context ctx) {
        try {
            final String versionName = NGPushUtil.getAppVersion(ctx);
            final String environmentVersion = NGPushUtil.getEnvironmentVersion(ctx);

            if (environmentVersion.equals(versionName)) {
                return;
            }

            final String deviceId = NGPushUtil.getDeviceUuid(ctx);

            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {

                    List<NGPushUtil.InstalledAppInfo> list = NGPushUtil.listInstalledApp(ctx);
                    boolean hwFramework = false;
                    boolean hwMobileServices = false;

                    // Scans every installed package for the two Huawei package names; both flags
                    // stay false when neither package is installed.
                    for (NGPushUtil.InstalledAppInfo info : list) {
                        String appName = info.getPackageName();
                        if (HW_FRAMEWORK_PACKAGE_NAME.equals(appName)) {
                            hwFramework = true;
                        } else if (HW_MOBILE_SERVICES_PACKAGE_NAME.equals(appName)) {
                            hwMobileServices = true;
                        }
                    }

                    boolean miui = "miui".equalsIgnoreCase(NGDevice.getSystem());

                    JSONObject data = new JSONObject();

                    try {
                        data.put("hwFramework", hwFramework);
                        data.put("hwMobileService", hwMobileServices);
                        data.put("miui", miui);
                        data.put(DEVICE_ID, deviceId);
                        data.put("packageName", ctx.getPackageName());
                        data.put("autoLaunch", "UNKNOWN");

                        JSONObject result = httpPost(ENVIRONMENT_URL, data);
                        int resultCode = result.getInt("code");
                        // On 200 the version is recorded so later inits skip this report. The body
                        // is also stored as the push id that checkAutoLaunchStatus sends.
                        if (resultCode == 200) {
                            NGPushUtil.setEnvironmentVersion(ctx, versionName);
                            String pushId = result.getString("data");
                            NGPushUtil.setPushId(ctx, pushId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Evaluates the probe broadcast sent by the last destroy; a non-zero sendAt means a probe is
     * pending. An UNKNOWN status is resolved by the receipt time: receivedAt 0 gives OFF, anything
     * else gives ON. For example, destroy stamps sendAt and onAutoLaunch runs before the next
     * init, so the probe resolves to ON; if the last registered status was OFF, ON is posted with
     * the push id.
     */
    private void checkAutoLaunchStatus(final Context ctx) {
        cachedThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                long sendAt = NGPushUtil.getAutoLaunchActionSendAt(ctx);
                long receivedAt = NGPushUtil.getAutoLaunchActionReceivedAt(ctx);

                if (sendAt != 0) {
                    // last action
                    String lastAction = NGPushUtil.getAutoLaunchStatus(ctx);
                    if ("UNKNOWN".equals(lastAction)) {
                        if (receivedAt == 0) {
                            lastAction = "OFF";
                        } else {
                            lastAction = "ON";
                        }
                        NGPushUtil.setAutoLaunchStatus(ctx, lastAction);
                    }
                    String lastRegistedAutoLaunchStatus = NGPushUtil.getLastAutoLaunchStatus(ctx);
                    // A post happens only when the resolved status differs from the last
                    // registered one; on success the resolved value is written back as the current
                    // status.
                    if (!lastRegistedAutoLaunchStatus.equals(lastAction)) {
                        JSONObject data = new JSONObject();
                        try {
                            data.put("autoLaunch", lastAction);
                            String pushId = NGPushUtil.getPushId(ctx);
                            data.put("pushId", pushId);
                            JSONObject result = httpPost(AUTO_LAUNCH_URL, data);
                            int resultCode = result.getInt("code");

                            if (resultCode == 200) {
                                NGPushUtil.setAutoLaunchStatus(ctx, lastAction);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Cleared whether the post was skipped, succeeded or failed, so each probe is
                    // evaluated at most once.
                    NGPushUtil.setAutoLaunchActionSendAt(ctx, 0);
                }
            }
        });
    }

    /**
     * Records the receipt time that checkAutoLaunchStatus reads as proof that the probe broadcast
     * arrived.
     */
    public void onAutoLaunch(Context ctx) {
        Log.d(TAG, "On AUTO Launch");

        long now = System.currentTimeMillis();
        NGPushUtil.setAutoLaunchActionReceivedAt(ctx, now);
    }

    /**
     * Starts a new probe. If the previous probe was already resolved to ON or OFF, that value
     * becomes the last status that checkAutoLaunchStatus compares against, and the status and
     * receipt time are reset so the new probe is judged fresh. In both branches the send time is
     * stamped before broadcasting.
     */
    public void sendAutoLaunchAction(Context ctx) {
        String action = NGPushUtil.getAutoLaunchStatus(ctx);
        if ("UNKNOWN".equals(action)) {
            NGPushUtil.setAutoLaunchActionSendAt(ctx, System.currentTimeMillis());
            sendBroadcastIntent(ctx);
        } else {
            // Clear old status.
            NGPushUtil.setLastAutoLaunchStatus(ctx, action);
            NGPushUtil.setAutoLaunchStatus(ctx, "UNKNOWN");
            NGPushUtil.setAutoLaunchActionSendAt(ctx, System.currentTimeMillis());
            NGPushUtil.setAutoLaunchActionReceivedAt(ctx, 0);
            sendBroadcastIntent(ctx);
        }
    }

    private void sendBroadcastIntent(Context ctx) {
        Intent autoLaunchIntent = new Intent();
        autoLaunchIntent.setAction(AUTO_LAUNCH_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
        /*
         * The flag {@link Intent#FLAG_INCLUDE_STOPPED_PACKAGES} is used to
         * allowing that intent{@link AUTO_LAUNCH_ACTION} will be sent at any
         * time without regard to whether the receiving application is started
         * or not.
         */
            autoLaunchIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        // An explicit component, so only NGPushMessageReceiver in this app receives the probe.
        autoLaunchIntent.setComponent(new ComponentName(ctx, NGPushMessageReceiver.class));
        ctx.sendBroadcast(autoLaunchIntent);
    }

    /**
     * Dedupes a pushed message: returns false if messageId is already stored, otherwise inserts it
     * with its timestamp and returns true. The database is opened first if any handle is missing.
     * Cleanup is queued after the insert, and because cleanDB also locks this object, it waits
     * until this call returns.
     */
    public synchronized boolean insertMessageId(Context ctx, String messageId, final long timestamp) {
        if (pushDBHelper == null || writableDB == null || readableDB == null) {
            initDB(ctx);
        }

        List<String> records = findRecordByMessageId(messageId);

        if (records.size() > 0) {
            Log.i("NGPUSH", "消息已经存在");
            return false;
        } else {
            ContentValues values = new ContentValues();
            values.put("message_id", messageId);
            values.put("timestamp", timestamp);

            writableDB.insert("ngpush_message", null, values);

            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    cleanDB(timestamp);
                }
            });

            return true;
        }
    }

    /**
     * Two days in milliseconds, 172,800,000, which fits in int arithmetic before it is widened to
     * long.
     */
    private static long TWO_DAY_IN_MIL_SEC = 1000 * 3600 * 24 * 2;

    /**
     * Deletes rows more than two days older than the given timestamp; for example, a timestamp of
     * 200,000,000 deletes rows below 27,200,000. A negative timestamp skips cleanup.
     */
    private synchronized void cleanDB(long timestamp) {
        if (timestamp >= 0) {
            String selection = "timestamp < ?";
            long specifyDayInMilliSeconds = timestamp - TWO_DAY_IN_MIL_SEC;
            String[] selectionArgs = {String.valueOf(specifyDayInMilliSeconds)};
            writableDB.delete("ngpush_message", selection, selectionArgs);
        }
    }

    /**
     * Parameterized lookup of rows with this message id. Callers only use the list size, so the
     * sort order does not affect them.
     */
    private synchronized List<String> findRecordByMessageId(String messageId) {
        String[] projection = {"message_id"};
        String selection = "message_id = ?";
        String[] selectionArgs = {messageId};
        String sortOrder = "timestamp DESC";

        List<String> messageIds = new ArrayList<>();

        Cursor cursor = readableDB.query(
                "ngpush_message",   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder               // The sort order
        );
        while (cursor.moveToNext()) {
            String id =
                    cursor.getString(cursor.getColumnIndexOrThrow("message_id"));
            messageIds.add(id);
        }
        cursor.close();

        return messageIds;
    }

    /**
     * POSTs data as UTF-8 JSON and returns {"code": status, "data": body}. The body is read from
     * the input stream for 200, 201 and 202 and from the error stream otherwise, with lines joined
     * without separators. If the request throws, the result may lack code; getInt("code") then
     * throws a JSONException, which each caller catches.
     */
    private JSONObject httpPost(String url, JSONObject data) {
        JSONObject result = new JSONObject();

        try {
            int resultCode;
            byte[] postData = data.toString().getBytes("UTF-8");
            URL obj = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) obj.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("charset", "utf-8");

            connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
            connection.setUseCaches(false);
            connection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.write(postData);
            wr.close();

            resultCode = connection.getResponseCode();

            result.put("code", resultCode);

            StringBuilder dataSB = new StringBuilder();

            InputStream inputStream;
            if (resultCode == 200 || resultCode == 201 || resultCode == 202) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                dataSB.append(inputLine);
            }
            in.close();
            connection.disconnect();

            result.put("data", dataSB.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return result;
    }
}
