/*
 * Records every script in order in scripts, then also evaluates it in a WebView with JavaScript
 * enabled.
 */
package io.dcloud.common.adapter.ui;

import android.app.Activity;
import android.webkit.WebView;

import io.dcloud.common.DHInterface.IWebview;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host runtime's webview: an android.webkit.WebView of an activity that evaluates
 * the scripts it is handed, and keeps them in order.
 */
public class HostWebview implements IWebview {
    public final Activity activity;
    public final WebView webView;
    public final List<String> scripts = new ArrayList<String>();

    public HostWebview(Activity activity) {
        this.activity = activity;
        this.webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void executeScript(String script) {
        scripts.add(script);
        webView.evaluateJavascript(script, null);
    }
}
