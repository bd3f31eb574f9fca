package io.dcloud.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

import org.json.JSONObject;

/**
 * Stand-in for the host runtime's ShortCutUtil: desktop shortcuts through Android's
 * ShortcutManager, matched by name.
 */
public class ShortCutUtil {
    public static boolean hasShortcut(Context context, String name) {
        ShortcutManager sm = context.getSystemService(ShortcutManager.class);
        for (ShortcutInfo info : sm.getPinnedShortcuts()) {
            if (name != null && name.contentEquals(info.getShortLabel())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pins a shortcut that starts className with the appid; extras go along as a string.
     */
    public static boolean createShortcutToDeskTop(Context context, String appid, String name, Bitmap icon, String className, JSONObject extras, boolean toast) {
        ShortcutManager sm = context.getSystemService(ShortcutManager.class);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(context.getPackageName(), className));
        intent.putExtra("appid", appid);
        if (extras != null) {
            intent.putExtra("extras", extras.toString());
        }
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, appid)
                .setShortLabel(name)
                .setIntent(intent);
        if (icon != null) {
            builder.setIcon(Icon.createWithBitmap(icon));
        }
        return sm.requestPinShortcut(builder.build(), null);
    }
}
