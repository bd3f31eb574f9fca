package app.download;

import android.content.Context;

import io.dcloud.streamdownload.utils.AppStreamUtils;

import app.download.util.TaskLogger;

import java.io.File;

public class FileTaskManager {
    
    public Context context;
    
    public FileTaskManager(Context context){
        this.context = context;
    }

    public static Context getContext(FileTaskManager manager) {
        return manager.context;
    }

    public void scheduleFileDownload(String uri, int priority, String savePath, String type){
        File file = new File(savePath);
        // An existing file is reported at once with status 1 and no task is queued.
        if(file.exists()){
            TaskLogger.log("SimpleFileTaskManager find exist file. Don't schedule the task : " + uri);
            AppStreamUtils.sendDownloadFinishBroadcast(this.context,uri, savePath, "", type,0, 1);
            return;
        }
        DownloadTaskManager.TaskRequest tem = new DownloadTaskManager.TaskRequest();
        tem.url = uri;
        tem.path = savePath;
        tem.priority = priority;
        tem.tag = type;
        tem.listener = createCallback();
        DownloadTaskManager.getInstance().scheduleTask(this.context,tem);
    }

    /**
     * Only re-prioritises a pending or running task with this URL; nothing is removed or queued.
     */
    public void cancelDownload(String uri, int priority) {
    	DownloadTaskManager.TaskRequest tem = new DownloadTaskManager.TaskRequest();
        tem.url = uri;
        tem.priority = priority;
        DownloadTaskManager.getInstance().addOrUpdateTask(tem);
    }
    
    public final DownloadCallback createCallback(){
        return new DownloadCallback() {
            
            @Override
            public void onDownloadFinish(String url, String savePath, String tag, int status, int errCode) {
                TaskLogger.log("SimpleFileTaskManager callback url="+url+",status =" + status);
                // The callback's tag fills the slot the existing-file path fills with type.
                AppStreamUtils.sendDownloadFinishBroadcast(getContext(FileTaskManager.this), url, savePath, "", tag,0, status);
            }
        };
    }
}
