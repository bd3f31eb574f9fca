package io.dcloud.common.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Stand-in for the host runtime's AppStatusBarManager: whether the activity draws under the status
 * bar, read from its window flags.
 */
public class AppStatusBarManager {
    public boolean isImmersive;

    public AppStatusBarManager(Activity activity) {
        int flags = activity.getWindow().getAttributes().flags;
        isImmersive = (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0
                || (flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0;
    }
}
