/*
 * Fetches and installs updates for a stream app, either a full wgt package or an incremental wgtu
 * package. checkAndDownload names the local file by the MD5 of the download URL, records the URL
 * in pendingUpdateUrls while a download runs, and either downloads or installs a file already
 * present. onUpdateFileDownload clears that entry and installs only while the app is not running.
 * installByType picks installWgt or applyUpdateFile and always sends the app update broadcast
 * afterwards.
 */
package app.download;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.Md5Utils;
import io.dcloud.common.util.XmlUtil;
import io.dcloud.common.util.ZipUtils;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.ZipException;

public class WgtUpdateTask implements AppStreamUpdateManager.UpdateFileListener {
    //key appid value downloadUrl which is downloading
    public static HashMap<String, String> pendingUpdateUrls = new HashMap<String, String>();

    public static boolean installWgt(String appId, String updatePath) {
        boolean result = true;
        File wgtFile = new File(updatePath);
        String wwwFilePath = AppidUtils.getWWWFilePathByAppid(appId);
        // The package is unpacked beside www first, so a failed unpack leaves www as it was.
        File unzipDir = new File(wwwFilePath + "_update");
        try {
            ZipUtils.upZipFile(wgtFile, unzipDir.getPath());
            //删除目录
            StorageUtils.delete(new File(wwwFilePath));
            unzipDir.renameTo(new File(wwwFilePath));
            // The package file is removed only on success; on failure it stays and only the
            // partial _update directory is cleaned up below.
            wgtFile.delete();
        } catch (ZipException e) {
            e.printStackTrace();
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        if (!result) {
            StorageUtils.delete(unzipDir);
        }
        return result;
    }

    /**
     * 按更新类型安装更新文件，结束后发送应用更新广播
     *
     * @param updateType 1=增量更新wgtu,0=全量更新wgt
     */
    public static boolean installByType(String appId, String updateFilePath, int updateType) {
        boolean result = false;
        try {
            // Type 0 runs a full replace and type 1 an incremental apply; any other type returns
            // false, and in every case, a thrown exception included, the finally block still sends
            // the update broadcast.
            if (updateType == 0) {
                result = installWgt(appId, updateFilePath);
                return result;
            } else if (1 == updateType) {
                result = applyUpdateFile(appId, updateFilePath);
                return result;
            }
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            AppStreamUpdateManager.sendAppUpdateBroadcast(appId);
        }
    }

    public static boolean applyUpdateFile(String appId, String updateFilePath) {
        File updateFile = new File(updateFilePath);
        String unzipPath = AppidUtils.getAppFilePathByAppid(appId) + "/updateDir/";
        String wwwDir = AppidUtils.getWWWFilePathByAppid(appId);
        XmlUtil.DHNode removeEle = null;
        InputStream is = null;
        try {
            // The wgtu is unpacked into a scratch updateDir under the app directory; if unpacking
            // or reading the update XML throws, that directory is removed and nothing in www has
            // changed yet.
            ZipUtils.upZipFile(updateFile, unzipPath);//开始解压，方便后面的操作；
            String updatePath = unzipPath + BaseInfo.WGTU_UPDATE_XML;
            is = DHFile.getInputStream(DHFile.createFileHandler(updatePath));
            XmlUtil.DHNode rootEle = XmlUtil.XML_Parser(is);
            if (rootEle != null) {
                XmlUtil.getAttributeValue(rootEle, "appid");
                //取出remove列表
                removeEle = XmlUtil.getElement(rootEle, "remove");
            }
        } catch (Exception e) {
            StorageUtils.delete(new File(unzipPath));
            return false;
        } finally {
            IOUtil.close(is);
        }
        //开始复制到www目录
        DHFile.copyFile(unzipPath + "www/", wwwDir);
        //删除文件夹步骤
        ArrayList<XmlUtil.DHNode> deleteNodelist = XmlUtil.getElements(removeEle, "item");
        if (deleteNodelist != null && !deleteNodelist.isEmpty()) {
            int deleteSize = deleteNodelist.size();
            for (int i = 0; i < deleteSize; i++) {
                XmlUtil.DHNode deleteEle = deleteNodelist.get(i);
                // Each item path is taken relative to www; paths that resolve outside it, such as
                // ../other/file, are skipped by isInsideDir.
                String deletePath = wwwDir + "/" + XmlUtil.getAttributeValue(deleteEle, "path");
                if (!isInsideDir(wwwDir, deletePath)) {
                    continue;
                }
                try {
                    DHFile.deleteFile(deletePath);//删除该删除的文件夹；
                } catch (IOException e) {
                    // A failed delete is only printed; the loop goes on and the update still
                    // counts as applied.
                    e.printStackTrace();
                }
            }
        }
        //删除wgtu文件和解压出来的updateDir
        updateFile.delete();
        StorageUtils.delete(new File(unzipPath));
        return true;
    }

    /**
     * Compares canonical paths, so .. segments and symlinks are resolved first. Appending the
     * separator stops a sibling such as /data/app/www2 from passing as inside /data/app/www; the
     * base itself counts as inside, and any resolution error counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public Context context;
    public String appId;
    public String downloadUrl;
    public String updateFilePath;
    public int updateType;//wgtu = 1, wgt = 0;

    /**
     * @param updateType 1=增量更新wgtu,0=全量更新wgt
     */
    public WgtUpdateTask(Context context, String appId, String downloadUrl, int updateType) {
        this.context = context;
        this.appId = appId;
        this.downloadUrl = downloadUrl;
        this.updateType = updateType;
    }

    public void checkAndDownload() {
        if (updateType == 0) {
            // Hashing the download URL ties the local file to that URL, so a repeated check for
            // the same URL reuses an already downloaded non-empty file.
            updateFilePath = AppidUtils.getAppFilePathByAppid(appId) + "/" + Md5Utils.md5(this.downloadUrl) + "_update.wgt";
        } else {
            updateFilePath = AppidUtils.getAppFilePathByAppid(appId) + "/" + Md5Utils.md5(this.downloadUrl) + "_update.wgtu";
        }
        File updateFile = new File(updateFilePath);
        if (!updateFile.exists() || updateFile.length() == 0) {
            pendingUpdateUrls.put(appId, downloadUrl);
            AppStreamUpdateManager.downloadUpdateFile(context, downloadUrl, updateFilePath, this);
        } else {
            if (updateFile.exists() && 0 < updateFile.length()) {
                //更新文件已存在，直接安装
                onUpdateFileDownload();
            }
        }
    }

    @Override
    public void onUpdateFileDownload() {
        // Removed before the running check, so a skipped install leaves no pending entry; the file
        // stays on disk and a later checkAndDownload for the same URL installs it.
        pendingUpdateUrls.remove(appId);
        if (!TextUtils.isEmpty(updateFilePath)) {
            File updateFile = new File(updateFilePath);
            AppActivityMgr appActivityMgr = AppActivityMgr.getInstance(context);
            HashSet<String> runningApps = appActivityMgr.getRunningAppId();
            // A null or empty running set counts as the app not running.
            if (updateFile.exists() && (runningApps == null || runningApps.isEmpty() || !runningApps.contains(appId))) {
                // 应用未在运行时才安装更新
                installByType(appId, updateFilePath, updateType);
            }
        }
    }
}
