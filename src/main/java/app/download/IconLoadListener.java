/*
 * Receives the ImageLoader result for an app icon requested by IconLoadMessage. A failed load is
 * retried on the other host whenever StringConst allows a host change, reusing this listener. A
 * loaded bitmap becomes a desktop shortcut through the manager, but only when a BaseInfo check on
 * the manager's context passes.
 */
package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;

import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;

public class IconLoadListener implements ImageLoadingListener {
    public IconLoadListener(IconLoadMessage iconLoadMessage) {
        this.message = iconLoadMessage;
    }

    public final IconLoadMessage message;

    public void onLoadingStarted(String imageUri, View view) {}

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        if(StringConst.canChangeHost(imageUri)){
            String newUrl = StringConst.changeHost(imageUri);
            ImageLoader.getInstance().loadImage(newUrl, this);
        }
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if(BaseInfo.isForQihooHelper(message.manager.context)) {
            AppStreamTaskManager manager = message.manager;
            Context context = manager.context;
            // The shortcut opens the named list activity with no extras; createShortcut skips
            // names that already have one.
            manager.createShortcut(context, message.appId, message.appName, loadedImage, "io.dcloud.appstream.StreamAppListFakeActivity", "", null);
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }
}
