/*
 * Carries an icon url, app id and name from AppStreamTaskManager.loadAppIcon through
 * MessageHandler; execute starts the ImageLoader request, whose listener reads these fields back.
 */
package app.download;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.common.adapter.util.MessageHandler;

public class IconLoadMessage implements MessageHandler.IMessages {
    public IconLoadMessage(AppStreamTaskManager appStreamTaskManager, final String imageUrl, final String appId, final String appName) {
        this.manager = appStreamTaskManager;
        this.imageUrl = imageUrl;
        this.appId = appId;
        this.appName = appName;
    }

    public final String imageUrl;
    public final String appId;
    public final String appName;
    public final AppStreamTaskManager manager;

    @Override
    public void execute(Object o) {
        ImageLoader.getInstance().loadImage(this.imageUrl,new IconLoadListener(this));
    }
}
