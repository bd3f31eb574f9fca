/*
 * Keeps the local unpacked template current. downloadTemplate names the zip by the MD5 of the
 * template URL and downloads it through AppStreamUpdateManager unless a non-empty copy exists; the
 * download callback then unpacks it. unzipTemplate moves the current template aside as a backup,
 * unpacks the new one in its place, restores the backup if unpacking fails, and finally records
 * the version read from __template.json in BaseInfo.
 */
package app.download;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.Md5Utils;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.common.util.ZipUtils;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.utils.AppStreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class TemplateUpdateTask implements AppStreamUpdateManager.UpdateFileListener {
    public String templateZipPath;
    public String templateUrl;
    public Context context;

    public TemplateUpdateTask(Context context, String templateUrl) {
        this.context = context;
        this.templateUrl = templateUrl;
    }

    public void downloadTemplate() {
        // Hashing the URL gives each template URL its own zip name, so a zip already fetched for
        // the same URL is reused.
        templateZipPath = BaseInfo.sBaseWap2AppTemplatePath + Md5Utils.md5(this.templateUrl) + "_wap2app__template.zip";
        File updateFile = new File(templateZipPath);
        if (!updateFile.exists() || updateFile.length() == 0) {
            AppStreamUpdateManager.downloadUpdateFile(context, templateUrl, templateZipPath, this);
        } else {
            if (updateFile.exists() && 0 < updateFile.length()) {
                //模板包已存在，直接解压
                onUpdateFileDownload();
            }
        }
    }

    @Override
    public void onUpdateFileDownload() {
        // templateZipPath is set only by downloadTemplate, so this does nothing if called before
        // it.
        if (!TextUtils.isEmpty(templateZipPath)) {
            File file = new File(templateZipPath);
            if (file.exists()) {
                unzipTemplate(templateZipPath);
            }
        }
    }

    public final void unzipTemplate(final String zipPath) {
        try {
            if (DHFile.isExist(zipPath)) {
                //解压过程，更新模板目录
                int fileState = DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/", BaseInfo.sBaseWap2AppTemplatePath + "wap2app_temp/");
                try {
                    ZipUtils.upZipFile(new File(zipPath), BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/");
                } catch (IOException e) {
                    // A failed unpack puts the old template back.
                    DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/");
                    if (fileState == 1) DHFile.rename(BaseInfo.sBaseWap2AppTemplatePath + "wap2app_temp/", BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/");
                    // Rethrown so the outer catch skips the version read and leaves the restored
                    // template in place.
                    throw e;
                }
                if (fileState == 1) {
                    // Cleanup runs on a pool thread; when the rename did not return 1 the zip is
                    // kept, and the next downloadTemplate finds it non-empty and unpacks it again.
                    ThreadPool.self().addThreadTask(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DHFile.deleteFile(BaseInfo.sBaseWap2AppTemplatePath + "wap2app_temp/");//删除该删除的文件夹；
                                DHFile.deleteFile(zipPath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // The version is read only after a successful unpack, from the new template's
                // __template.json.
                InputStream inputStream = DHFile.getInputStream(BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/__template.json");
                BaseInfo.sWap2AppTemplateVersion = AppStreamUtils.getTemplateVersion(inputStream);
                IOUtil.close(inputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
