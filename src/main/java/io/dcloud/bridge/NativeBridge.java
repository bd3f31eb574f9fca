/*
 * Lets the web layer ask for the host app's version. getVersion reads the versionCode through
 * getVersionCode and returns it as text to the JS callback named by the first array element.
 * getVersionCode is static and works with any Context.
 */
package io.dcloud.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.Deprecated_JSUtil;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class NativeBridge extends StandardFeature {
    /**
     * 获得当前app的版本号
     */
    public static int getVersionCode(Context context) {
        // 0 stays the result when the package lookup throws NameNotFoundException, so callers then
        // report 0 with OK rather than an error.
        int versionCode = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public void getVersion(IWebview pWebview, JSONArray array) throws JSONException {
        try {
            Activity activity = pWebview.getActivity();
            // With no arguments, the callback id stays empty instead of failing.
            String callBackId = "";
            if (array != null && array.length() > 0) {
                callBackId = (String) array.get(0);
            }
            int versionCode = getVersionCode(activity);
            Log.d("NativeBridge", "getVersion: " + versionCode);
            // Concatenation turns the int into the payload text; for example, versionCode 42 is
            // sent as "42".
            Deprecated_JSUtil.execCallback(pWebview, callBackId, "" + versionCode, JSUtil.OK, false, false);
        } catch (Exception e) {
            // Any failure reports ERROR with an empty payload to the first argument's callback id,
            // for example a webview without an activity.
            Deprecated_JSUtil.execCallback(pWebview, (String) array.get(0), "", JSUtil.ERROR, false, false);
            e.printStackTrace();
        }
    }
}
