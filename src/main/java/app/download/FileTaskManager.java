/*
 * Turns single file download requests into TaskRequests for the shared DownloadTaskManager and
 * reports results as broadcasts through AppStreamUtils, both when the file already exists and when
 * a queued download finishes.
 */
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

    public void scheduleFileDownload(String uri, int priority, String savePath, String type){
        File file = new File(savePath);
        // An existing file is reported at once with status 1 and no task is queued.
        if(file.exists()){
            TaskLogger.log("SimpleFileTaskManager find exist file. Don't schedule the task : " + uri);
            AppStreamUtils.sendDownloadFinishBroadcast(this.context,uri, savePath, "", type,0, 1);
            return;
        }
        // The request carries a callback that broadcasts the final status; scheduleTask can still
        // drop it when the pending list is over its cap.
        DownloadTaskManager.TaskRequest task = new DownloadTaskManager.TaskRequest();
        task.url = uri;
        task.path = savePath;
        task.priority = priority;
        task.tag = type;
        task.listener = createCallback();
        DownloadTaskManager.getInstance().scheduleTask(this.context,task);
    }

    /**
     * Sends the URL and priority through addOrUpdateTask, which resets the priority of a pending
     * or running task with that URL and queues nothing new.
     */
    public void cancelDownload(String uri, int priority) {
    	DownloadTaskManager.TaskRequest task = new DownloadTaskManager.TaskRequest();
        task.url = uri;
        task.priority = priority;
        DownloadTaskManager.getInstance().addOrUpdateTask(task);
    }
    
    public final DownloadCallback createCallback(){
        return new DownloadCallback() {
            
            @Override
            public void onDownloadFinish(String url, String savePath, String tag, int status, int errCode) {
                TaskLogger.log("SimpleFileTaskManager callback url="+url+",status =" + status);
                // errCode is not forwarded; the same fixed "" and 0 arguments as in the
                // existing-file case are passed along with the callback's status.
                AppStreamUtils.sendDownloadFinishBroadcast(context, url, savePath, "", tag,0, status);
            }
        };
    }
}
