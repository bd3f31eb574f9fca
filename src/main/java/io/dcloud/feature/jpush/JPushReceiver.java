/*
 * Receives JPush broadcast intents and routes each by its action to a handler. Registration,
 * custom-message, notification-received and notification-opened handlers each forward their data
 * to static callbacks on JPushService. Every handler except registration builds its extras map
 * with parseExtras, which drops the reserved keys. The opened handler also stores title, alert and
 * extras in this class's static fields, then brings the app's launcher activity to the front.
 */
package io.dcloud.feature.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 自定义接收器
 */
public class JPushReceiver extends BroadcastReceiver {

    public static String TAG = JPushReceiver.class.getSimpleName();
    public static String notificationTitle = null;
    public static String alert = null;
    public static Map<String, Object> extras = new HashMap<String, Object>();

    // 保留的key值（用于下面过滤掉，不让extras出现保留的key值）
    public static final List<String> reservedKeys = Arrays.asList("cn.jpush.android.TITLE",
            "cn.jpush.android.MESSAGE", "cn.jpush.android.APPKEY", "cn.jpush.android.NOTIFICATION_CONTENT_TITLE");

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive: --------------------" + action);
        // This check stands apart from the chain below, so a registration action also reaches the
        // final branch and is logged there.
        if ("cn.jpush.android.intent.REGISTRATION".equals(action)) {
            String registrationId = JPushInterface.getRegistrationID(context);
            JPushService.onRegister(registrationId);
        }
        if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(action)) {
            this.handleMessage(intent);
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(action)) {
            this.handleNotificationReceived(context, intent);
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(action)) {
            this.handleNotificationOpened(context, intent);
        } else {
            Log.d(TAG, "Unhandled intent - " + action);
        }
    }

    /**
     * 接收到自定义消息的方法
     */
    public final void handleMessage(Intent intent) {
        String message = intent.getStringExtra("cn.jpush.android.MESSAGE");
        // A local map that hides the static extras field, so custom messages leave the stored
        // opened-notification extras untouched.
        Map<String, Object> extras = this.parseExtras(intent);
        JPushService.onMessageReceived(message, extras);
    }

    /**
     * 接收到通知的方法
     */
    public final void handleNotificationReceived(Context context, Intent intent) {
        // The values are kept on JPushService before the callback, so later reads see the most
        // recent notification.
        JPushService.receivedTitle = intent.getStringExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
        JPushService.receivedAlert = intent.getStringExtra("cn.jpush.android.ALERT");
        JPushService.receivedExtras = this.parseExtras(intent);
        JPushService.onNotificationReceived(JPushService.receivedTitle, JPushService.receivedAlert , JPushService.receivedExtras);
    }

    /**
     * 通知被打开的方法
     */
    public final void handleNotificationOpened(Context context, Intent intent) {

        notificationTitle = intent.getStringExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
        JPushService.openedTitle = notificationTitle;

        alert = intent.getStringExtra("cn.jpush.android.ALERT");
        JPushService.openedAlert = alert;

        // Replaces the static map with a fresh one rather than merging, so only the latest opened
        // notification's extras remain.
        extras = this.parseExtras(intent);
        JPushService.openedExtras = extras;

        JPushService.onNotificationOpened(notificationTitle, alert, extras);

        // 以下代码为拉起app的通用代码，示例为打开主页面
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // A broadcast receiver's context has no activity task, so starting an activity from here
        // needs this new-task flag.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);

    }

    /**
     * 解析intent中extras的方法（过滤保留的key值）
     */
    public final Map<String, Object> parseExtras(Intent intent) {
        Map<String, Object> retMap = new HashMap<String, Object>();
        Set<String> keys = intent.getExtras().keySet();
        for (String key : keys) {
            if (!reservedKeys.contains(key)) {
                // The notification ID is read as an int, defaulting to 0. Every other key is read
                // as a string, which gives null for non-string values. For example, a notification
                // ID of 5 and "k"="v" alongside the reserved title yield {NOTIFICATION_ID=5, k=v}.
                if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                    retMap.put(key, intent.getIntExtra(key, 0));
                    Log.i(TAG, key + ":" + intent.getIntExtra(key, 0));
                } else {
                    retMap.put(key, intent.getStringExtra(key));
                    Log.i(TAG, key + ":" + intent.getStringExtra(key));
                }
            }
        }
        return retMap;
    }
}
