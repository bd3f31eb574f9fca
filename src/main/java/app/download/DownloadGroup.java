/*
 * Groups one app's main package item and its resource items, and rolls their states up into a
 * group state (0 pending, 1 ready, 2 failed). updateState reads the main item first and scans the
 * resources only when the main item is ready.
 */
package app.download;

import java.util.ArrayList;
import java.util.List;

public class DownloadGroup {
    // 资源组的处理状态，决定是否需要处理
    // 当前app处理状态
    // 0 预下载文件中，不可用
    public int state = 0;
    public String appName;
    // 资源列表(附件)
    public List<DownloadItem> files;
    // 主程序包信息
    public DownloadItem mainFile;
    public String appId;

    public DownloadGroup(String appName, String appId) {
        files = new ArrayList<>();
        this.mainFile = null;
        this.appName = appName;
        this.appId = appId;
    }

    public void setAppId(String appId){
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public int getState() {
        return state;
    }

    /**
     * Flattens every resource item's files into a new list in item order; mainFile is kept apart
     * from files, so its files are not included.
     */
    public List<DownloadFile> getAllFiles() {
        List<DownloadFile> items = new ArrayList<>();
        for (DownloadItem f : files) {
            items.addAll(f.getItems());
        }
        return items;
    }


    public List<DownloadItem> getFiles() {
        return files;
    }


    public DownloadItem getMainFile() {
        return mainFile;
    }

    public String getAppId(){
        return appId;
    }


    public void setMainFile(DownloadItem mainFile) {
        this.mainFile = mainFile;
    }

    public void addFile(DownloadItem file) {
        this.files.add(file);
    }

    // 更新app的处理状态
    public boolean updateState(boolean forceUpdate) {
        // false代表没有就绪
        boolean ready = true;
        boolean failed = false;
        int oldState = state;
        // Needs mainFile set through setMainFile, since it is read unconditionally below;
        // forceUpdate first re-checks every item's files on disk.
        if (forceUpdate) {
            for (DownloadItem f : files) {
                f.updateState(true);
            }
            mainFile.updateState(true);
        }
        if (mainFile.getState() == 2) {
            failed = true;
            ready = false;
        }
        if (mainFile.getState() == 0) {
            ready = false;
        }
        // Resources are scanned only when the main item is ready; the first failed one ends the
        // scan, e.g. states [1,0,2] give failed.
        if (ready && !failed) {
            for (DownloadItem f : files) {
                if (f.getState() == 2) {
                    failed = true;
                    ready = false;
                    break;
                } else if (f.getState() == 0) {
                    ready = false;
                }
            }
        }
        // 判断app下载是否失败，若失败，则不进行后续操作。否则，判断所有资源文件是否到齐
        if (failed) {
            this.state = 2;
        } else if (ready) {
            this.state = 1;
        }
        // When neither failed nor ready, state keeps its old value, so a group already at 1 or 2
        // is never set back to 0; returns true only on a change.
        if (oldState != this.state) {
            return true;
        } else {
            return false;
        }
    }
}
