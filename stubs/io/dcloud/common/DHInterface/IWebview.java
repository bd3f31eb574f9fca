/*
 * Only the activity and a script runner.
 */
package io.dcloud.common.DHInterface;

import android.app.Activity;

/**
 * Stand-in for the host runtime's IWebview: the page a plug-in answers, on its activity.
 */
public interface IWebview {
    Activity getActivity();

    /** Runs script in the page. */
    void executeScript(String script);
}
