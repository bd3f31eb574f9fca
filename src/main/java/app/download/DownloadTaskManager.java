/*
 * Keeps one shared queue of file downloads: new requests go to a pending list, and up to three
 * tasks at a time are moved to a running list and handed to a cached thread pool. A request whose
 * URL is already pending or running only updates that task's priority. Lower priority values start
 * first. When startNextTask is called with nothing pending, a delayed check may stop the hosting
 * Service once no apps are running.
 */
package app.download;

import android.app.Service;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.MessageHandler;
import io.dcloud.common.util.BaseInfo;

import app.download.util.TaskLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class DownloadTaskManager {

    public static DownloadTaskManager instance = null;

    public Context context = null;

    /**
     * 正在执行的任务列表
     */
    public List<FileDownloadTask> runningTasks = new ArrayList<FileDownloadTask>();

    /**
     * 待执行的任务列表
     */
    public List<FileDownloadTask> pendingTasks = new ArrayList<FileDownloadTask>();

    /**
     * 下载执行器
     */
    public ThreadPoolExecutor executor = null;

    /**
     * The cached pool makes threads as needed; the limit of three concurrent downloads comes from
     * the runningTasks checks, not from the pool.
     */
    public DownloadTaskManager() {
        executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    }

    /**
     * Creates the shared instance on the first call.
     */
    public static DownloadTaskManager getInstance() {
        if (instance == null) {
            instance = new DownloadTaskManager();
        }
        return instance;
    }

    public synchronized void addOrUpdateTasks(List<TaskRequest> tasks) {
        for (TaskRequest task : tasks) {
            addOrUpdateTask(task);
        }
    }

    /**
     * Picks the pending task with the lowest priority value; ties go to the earliest in the list
     * because the comparison is strict, e.g. [3,1,1] picks the first 1. A task with priority 9999
     * or more is never picked, so null can come back while tasks are still pending.
     */
    public final synchronized FileDownloadTask pickNextTask() {
        // 选择优先级最高的待下载子项
        FileDownloadTask nextTask = null;
        int minPriority = 9999;
        for (FileDownloadTask t : pendingTasks) {
            if (t.getPriority() < minPriority) {
                minPriority = t.getPriority();
                nextTask = t;
            }
        }
        return nextTask;
    }

    public final synchronized void startNextTask() {
        if (pendingTasks.isEmpty()) {
            stopServiceIfIdle(context);
            return;
        }
        // 运行中的任务达到3个时不再启动新任务
        if (runningTasks.size() >= 3) {
            return;
        }
        FileDownloadTask nextTask = pickNextTask();
        if (nextTask != null) {
            // The task is submitted and moved from pending to running under this lock; it leaves
            // runningTasks only through removeRunningTask.
            executor.execute(nextTask);
            runningTasks.add(nextTask);
            pendingTasks.remove(nextTask);
        }
    }

    public synchronized void removeTasks(List<TaskRequest> tasks) {
        for (TaskRequest task : tasks) {
            removeTask(task);
        }
    }


    /**
     * 添加或者更新优先级
     * 适用于重复下载的任务或者徐优先级下载的任务
     **/
    public synchronized boolean addOrUpdateTask(TaskRequest task) {
        // Pending tasks are matched before running ones, and the request's priority replaces the
        // task's; false means the URL is unknown and nothing was added.
        FileDownloadTask existingTask = findPendingTask(task.url);
        if (existingTask != null) {
            existingTask.setPriority(task.priority);
            return true;
        }
        existingTask = findRunningTask(task.url);
        if (existingTask != null) {
            existingTask.setPriority(task.priority);
            return true;
        }
        return false;
    }

    public synchronized boolean removeTask(TaskRequest task) {
        return removeTaskByUrl(task.url);
    }

    public final FileDownloadTask findPendingTask(String url) {
        for (FileDownloadTask t : pendingTasks) {
            if (t.getUrl().equals(url)) {
                return t;
            }
        }
        return null;
    }

    // 从等待队列中移任务
    public synchronized boolean removeTaskByUrl(String url) {
        // Only pending tasks are removed; a running task with this URL is left alone and false is
        // returned.
        FileDownloadTask task = findPendingTask(url);
        if (task != null) {
            pendingTasks.remove(task);
            return true;
        }
        return false;
    }

    /**
     * Stores context for later stopServiceIfIdle calls. Known URLs only get their priority
     * updated; new ones are queued until the pending list exceeds 10000, after which the remaining
     * requests are dropped. Dispatch runs once after the loop.
     */
    public synchronized void scheduleTasks(Context context, List<TaskRequest> tasks) {
        TaskLogger.log("DownloadTaskListManager#scheduleTasks");

        this.context = context;

        for (TaskRequest task : tasks) {
            if (addOrUpdateTask(task)) {
                continue;
            }
            if (pendingTasks.size() > 10000) {
                // 待下载列表有上限，超过后不再加入
                break;
            }
            FileDownloadTask fileDownloadTask = task.createTask(context);
            addPendingTask(fileDownloadTask);
        }
        dispatchTasks();
    }

    public synchronized boolean hasPendingTasks() {
        return !pendingTasks.isEmpty();
    }

    public synchronized void removeRunningTask(FileDownloadTask task) {
        runningTasks.remove(task);
    }

    public FileDownloadTask findRunningTask(String url) {
        for (FileDownloadTask t : runningTasks) {
            if (t.getUrl().equals(url))
                return t;
        }
        return null;
    }

    /**
     * Same as scheduleTasks for one request, but returns false when the cap drops it and does not
     * store context, so stopServiceIfIdle sees whatever scheduleTasks last set.
     */
    public synchronized boolean scheduleTask(Context context, TaskRequest task) {
        if (addOrUpdateTask(task)) {
            return true;
        }
        if (pendingTasks.size()>10000){
            return false;
        }
        FileDownloadTask fileDownloadTask =task.createTask(context);
        addPendingTask(fileDownloadTask);
        dispatchTasks();
        return true;
    }

    public synchronized void addPendingTask(FileDownloadTask task) {
        pendingTasks.add(task);
    }

    // 检测是否可以分配下载
    public synchronized void dispatchTasks() {
        if (BaseInfo.isLoadingLaunchePage()) {
            // 启动页加载期间不分配下载
            return;
        }
        // Starts at most 3 minus running tasks, e.g. 1 running and 5 pending gives 2; a negative
        // count starts nothing.
        int taskCount = Math.min(3 - runningTasks.size(), pendingTasks.size());
        for (int i = 0; i < taskCount; i++) {
            startNextTask();
        }
    }

    /**
     * 检测是否需要停止下载服务为离线助手执行子应用下载。
     */
    public synchronized void stopServiceIfIdle(final Context context) {
        // Acts only for a Service context that passes BaseInfo's helper check, and only when no
        // apps are running.
        if (context == null || !(BaseInfo.isForQihooHelper(context)) || !(context instanceof Service)) {
            return;
        }
        // 延时2分钟后再检测
        if (BaseInfo.s_Runing_App_Count <= 0) {
            MessageHandler.sendMessage(new MessageHandler.IMessages() {

                @Override
                public void execute(Object object) {
                    // The conditions are checked again after the delay because tasks may be queued
                    // or apps started meanwhile; if DHFile.hasFile() is false, the process is
                    // killed after the service stops.
                    if (pendingTasks.isEmpty() && context != null && BaseInfo.s_Runing_App_Count <= 0) {
                        Log.i("DownloadService", "handleService stop service");
                        try {
                            ((Service) context).stopSelf();
                            if (!DHFile.hasFile()) {
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 120000L, null);
        }
    }

    /**
     * Request record; the manager matches requests to tasks by url only, so two requests with the
     * same url share one task.
     */
    public static class TaskRequest {
        public String url = null; // 文件在服务器端地址
        public String path = null; // 文件在本地保存的全路径
        /**
         * Lower values start first.
         */
        public int priority = 0;
        public DownloadCallback listener = null;
        public String tag = "";
        public String pointName = null;
        /**
         * timestamped, pointName and pointEnabled are only passed through to the task constructor.
         */
        public boolean timestamped = false;
        public boolean pointEnabled = false;

        public FileDownloadTask createTask(Context context) {
            // Only tag "appstreamjson" yields a StreamJsonDownloadTask; any other or empty tag
            // gives a plain FileDownloadTask.
            return !TextUtils.isEmpty(tag) && tag.equals("appstreamjson")?
                    new StreamJsonDownloadTask(context, url, path, priority, tag, timestamped, listener, pointName, pointEnabled):
                    new FileDownloadTask(context, url, path, priority, tag, timestamped, listener, pointName, pointEnabled);
        }
    }
}
