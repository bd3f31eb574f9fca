/*
 * Receives the result of the shortcut icon fetch started by ShortcutIconMessage and, once a bitmap
 * arrives, asks the message's StreamAppLauncher to place a desktop shortcut for the message's app
 * id and name. A failed load is retried through a host-swapped URL with this same listener, so
 * success on the retry still reaches the shortcut step.
 */
package app.download;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;

import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;

/**
 * 使用ImageLoader处理图标加载结果的回调处理类
 */
public class ShortcutIconListener implements ImageLoadingListener {
    public final ShortcutIconMessage message;

    public ShortcutIconListener(ShortcutIconMessage message) {
        this.message = message;
    }

    @Override
    public void onLoadingStarted(String url, View view) {
    }

    @Override
    public void onLoadingFailed(String url, View view, FailReason failReason) {
        // Without a host that can be swapped, the failure ends here and no shortcut is made.
        if (StringConst.canChangeHost(url)) {
            String backupUrl = StringConst.changeHost(url);
            ImageLoader.getInstance().loadImage(backupUrl, this);
        }
    }

    @Override
    public void onLoadingComplete(String url, View view, Bitmap loadedImage) {
        // The shortcut opens the fixed stream-app activity class and is made only when this
        // BaseInfo check on the launcher's context passes.
        if (BaseInfo.isForQihooHelper(message.launcher.context)) {
            message.launcher.createShortcut(message.launcher.context, message.appId, message.name, loadedImage,
                    "io.dcloud.appstream.StreamAppListFakeActivity", "", null);
        }
    }

    @Override
    public void onLoadingCancelled(String url, View view) {
    }
}
