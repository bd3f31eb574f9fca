/*
 * Starts a KBZPay payment from the web layer and remembers which webview and callback id should
 * receive the outcome. KpzPaySync decides from the installed packages whether paying may start.
 * goPay then stores the webview and callback id in static fields, parses the order JSON and calls
 * KBZPay.startPay. CallbackResultActivity later reads and clears those fields. Only one payment
 * can be pending at a time, because a new call overwrites the stored pair.
 */
package io.dcloud.bridge;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.cnoft.mtchain.R;
import com.torvivel.payment.KBZPay;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.Deprecated_JSUtil;
import io.dcloud.common.util.JSUtil;
import io.dcloud.http.Data;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * DCloud Android App 实现webview原生交互帮助类
 */

public class PaymentHelper extends StandardFeature {
    public static final String PLAY_PACKAGE_NAME = "com.android.vending";
    public static final String KPZ_PACKAGE_NAME = "com.torvivel.kpaycustomer";

    /**
     * Shared with CallbackResultActivity. goPay sets these fields, and they are nulled once a
     * result has been delivered.
     */
    public static IWebview webview;
    public static String callBackId;

    /**
     * check app is installed
     */
    public static boolean isAppExist(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // reaching the next line means the package exists.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void KpzPaySync(IWebview pWebview, JSONArray array) throws JSONException {
        try {
            Context context = pWebview.getActivity();
            // Paying may start if either the payment app or the store app is present. A device
            // with only the store app still calls goPay with canPay true.
            if (isAppExist(context, KPZ_PACKAGE_NAME)) {
                goPay(pWebview, array, true);
            } else if (isAppExist(context, PLAY_PACKAGE_NAME)) {
                goPay(pWebview, array, true);
            } else {
                Toast.makeText(context, context.getString(R.string.tip_install_play), Toast.LENGTH_SHORT).show();
                // With neither app present, a toast is shown and goPay sends the error callback.
                goPay(pWebview, array, false);
            }
        } catch (Exception e) {
            // Any exception, such as a failed JSON parse in goPay, reports ERROR to the first
            // argument's callback id.
            Deprecated_JSUtil.execCallback(pWebview, (String) array.get(0), "", JSUtil.ERROR, false, false);
            e.printStackTrace();
        }
    }

    // canPay: whether the payment may be started; otherwise the error callback is fired
    public void goPay(IWebview pWebview, JSONArray array, boolean canPay) throws Exception {
        // Arguments: index 0 is the callback id, and index 1 is a JSON string mapped to Data,
        // which supplies the order info, sign and sign type.
        if (array != null && array.length() > 0) {
            // The pair is stored before the canPay branch, so it is kept even when only the error
            // callback follows.
            PaymentHelper.webview = pWebview;
            callBackId = (String) array.get(0);
            Data mData = JSON.parseObject(array.getString(1), Data.class);
            if (canPay) {
                KBZPay.startPay(pWebview.getActivity(), mData.getmOrderInfo(), mData.getmSign(), mData.getmSignType());
            } else {
                Deprecated_JSUtil.execCallback(webview, callBackId, "", JSUtil.ERROR, false, false);
            }
        } else {
            // With no arguments, this uses whatever callback id a previous call stored, or null if
            // none was stored.
            Deprecated_JSUtil.execCallback(pWebview, callBackId, "", JSUtil.ERROR, false, false);
        }
    }
}
