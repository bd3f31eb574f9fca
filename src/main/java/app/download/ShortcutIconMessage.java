/*
 * Carries the launcher, icon URL, app id and name for one shortcut; when MessageHandler runs
 * execute, it starts an ImageLoader fetch whose ShortcutIconListener reads these fields back to
 * build the shortcut.
 */
package app.download;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.common.adapter.util.MessageHandler;

/**
 * 创建快捷方式图标的消息
 */
public class ShortcutIconMessage implements MessageHandler.IMessages {
    public final StreamAppLauncher launcher;
    public final String iconUrl;
    public final String appId;
    public final String name;

    public ShortcutIconMessage(StreamAppLauncher launcher, String iconUrl, String appId, String name) {
        this.launcher = launcher;
        this.iconUrl = iconUrl;
        this.appId = appId;
        this.name = name;
    }

    @Override
    public void execute(Object obj) {
        ImageLoader.getInstance().loadImage(iconUrl, new ShortcutIconListener(this));
    }
}
