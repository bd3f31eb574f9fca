/*
 * Runs one HTTP download as a Runnable. run() checks readiness, calls download(), tells
 * DownloadTaskManager the attempt is over, then either reports to the DownloadCallback or starts
 * another attempt. download() returns an int result code rather than throwing: run() treats 0 and
 * 1 as success, retries timeouts and unknown hosts when the host can be changed, follows 302
 * redirects, and reports everything else as failure. Bytes go into a ".download" temp file next to
 * the target, and progress is kept in DownloadRecordStore under the temp path so a later attempt
 * can resume with an HTTP Range request. The url field is shared between the two methods:
 * download() rewrites it on a redirect and run() rewrites it on a host change before running
 * again.
 */
package app.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.base.db.DownloadRecordStore;
import app.base.db.DownloadRecord;

import app.download.util.NetworkUtil;
import app.download.util.TaskLogger;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.apache.http.conn.ConnectTimeoutException;

/**
 下载任务
 */
public class FileDownloadTask implements Runnable {
    public Context context;
    /**
     * Rewritten by redirects and host changes, so callbacks receive the URL of the last attempt,
     * not necessarily the one passed in.
     */
    public String url;
    public String path;
    public int priority;
    public String tag;
    public DownloadCallback listener;
    /**
     * When true, each attempt downloads under a name with the current time in milliseconds
     * appended, so an existing file at path never causes a skip and is replaced at the end.
     */
    public boolean timestamped;

    /**
     * Name for TestUtil timing points; a point is recorded only when pointEnabled is true and this
     * name is non-empty.
     */
    public String pointName;
    public boolean pointEnabled;

    public FileDownloadTask(Context context, String url, String path, int priority, String tag, boolean timestamped, DownloadCallback listener, String pointName, boolean pointEnabled) {
        this.context = context;
        this.url = url;
        if (path.startsWith("file://")) {
            this.path = path.substring(7);
        } else {
            this.path = path;
        }
        this.priority = priority;
        this.tag = tag;
        this.timestamped = timestamped;
        this.listener = listener;

        this.pointName = pointName;
        this.pointEnabled = pointEnabled;
    }

    public String getUrl() {
        return url;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Called by run after every download attempt and before the listener hears the result, so the
     * manager can start further tasks.
     */
    public void onFinished() {
        DownloadTaskManager.getInstance().removeRunningTask(this);
        DownloadTaskManager.getInstance().dispatchTasks();
    }

    /**
     * While the launch page loads, the task moves from the manager's running set back to pending,
     * and run returns without downloading or calling onFinished.
     */
    public boolean checkReady() {
        if (BaseInfo.isLoadingLaunchePage()) {
            DownloadTaskManager.getInstance().removeRunningTask(this);
            DownloadTaskManager.getInstance().addPendingTask(this);
            return false;
        }
        return true;
    }

    /**
     * Result codes: 0 downloaded, 1 target already present, 2 bad status, 3 illegal argument, 4
     * storage missing or not writable, 5 not found, 6 other exception, 7 connect timeout, 8 read
     * timeout, 9 low storage, 10 I/O error, 12 rename failed, 13 temp file not creatable, 16
     * socket error, 20 no network, 21 unknown host, and 302 after a redirect target was stored in
     * url.
     */
    public int download() {
        TaskLogger.log("Download task begin : " + url);
        if (StorageUtils.isSDCardPresent() && StorageUtils.isSdCardWrittenable()) {
            String pathnew = path;
            if (timestamped) {
                // Example: path /d/a.js at clock value 500 checks /d/a.js500, downloads into
                // /d/a.js500.download, and at the end renames that file to /d/a.js.
                pathnew = pathnew + System.currentTimeMillis();
            }
            File outputFile = new File(pathnew);
            // A non-empty file counts as complete; an empty one is downloaded again.
            if (outputFile.exists() && outputFile.length() != 0) {
                TaskLogger.log("Output file already exists. Skipping download." + url);
                return 1;
            }
            if (!NetworkUtil.isNetworkAvailable(context)) {
                TaskLogger.log("network error." + url);
                return 20;
            }
            if (!StorageUtils.checkAvailableStorage()) {
                TaskLogger.log("ERROR --- SD卡内存空间不足10M" + url);
                return 9;
            }
            String pathTarget = pathnew + ".download";/*断点续传的名称*/
            InputStream input = null;
            RandomAccessFile raf = null;
            HttpURLConnection connection = null;
            // Once the outer try below is entered, every return passes through its finally block,
            // which closes this store.
            DownloadRecordStore store = DownloadRecordStore.getInstance(context);
            store.open();
            DownloadRecord record = null;
            boolean needContinue = false;
            File file = null;
            try {
                // Records are keyed by the temp path; if the lookup fails, the download simply
                // starts fresh.
                record = store.getRecord(pathTarget);
                if (record != null && record.getDownloadedSize() > 0) {
                    needContinue = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (needContinue) {
                    file = new File(pathTarget);
                    // Resume state is discarded when the partial file is gone or empty, or when
                    // the record claims more bytes than a known total.
                    if (!file.exists() || file.length() == 0 || (record.getTotalSize() >= 0 && record.getDownloadedSize() > record.getTotalSize())) {
                        store.deleteRecord(record);
                        needContinue = false;
                        file.delete();
                    } else {
                        // With "rws" mode, each write reaches storage synchronously before the
                        // progress update that follows it.
                        raf = new RandomAccessFile(file, "rws");
                    }
                }
            } catch (FileNotFoundException e) {
                // If opening fails here, raf stays null while needContinue stays true; the seek
                // below then throws and the resume state is dropped.
                e.printStackTrace();
            }
            // 缓冲区大小，超时日志中使用
            int contentSize = 0;
            try {
                reportPoint();
                connection = openConnection(url);
                connection.setRequestProperty("Connection", "Keep-Alive");
                if (needContinue) {
                    try {
                        // Writing continues at the recorded offset: for a record of 4000 bytes,
                        // the request asks for bytes=4000- and the response body is written from
                        // position 4000.
                        raf.seek(record.getDownloadedSize());
                        //Range的格式为bytes=xxxx-xxxx 代表断点续传开始以及结束位置
                        connection.setRequestProperty("Range", "bytes=" + record.getDownloadedSize() + "-");
                        Log.e("FileDownloadTask", "断点续传：bytes=" + record.getDownloadedSize() + "-" + record.getTotalSize() + "; url" + url);
                    } catch (Exception e) {
                        e.printStackTrace();
                        needContinue = false;
                        store.deleteRecord(record);
                    }
                }
                int statusCode = connection.getResponseCode();
                reportPoint();
                // A server that ignores the range answers 200 with the whole file, so the partial
                // file and its record are dropped and the body is written as a new download.
                if (needContinue && statusCode == HttpURLConnection.HTTP_OK) {
                    raf.close();
                    raf = null;
                    file.delete();
                    store.deleteRecord(record);
                    needContinue = false;
                }
                // On a resumed request, 404 gives 5, 416 restarts from scratch and any other
                // status except 206 gives 2.
                if (needContinue && statusCode != HttpURLConnection.HTTP_PARTIAL && statusCode != HttpURLConnection.HTTP_OK) {
                    Log.e("FileDownloadTask", "断点 getStatusCode：" + statusCode);
                    if(statusCode == HttpURLConnection.HTTP_NOT_FOUND){
                        return 5;
                    }else if(statusCode == 416){
                        // 416 表示断点范围无效，删除临时文件后重新下载
                        try {
                            file.delete();
                            // The whole method runs again from the start. With the temp file gone,
                            // the stale record is deleted, a full download follows, and its code
                            // becomes this call's result.
                            return download();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else if(statusCode != HttpURLConnection.HTTP_PARTIAL){
                        return 2;
                    }
                }

                //处理302重定向
                if (HttpURLConnection.HTTP_MOVED_TEMP == statusCode) {
                    String locationUrl = connection.getHeaderField("Location");
                    if (!TextUtils.isEmpty(locationUrl)) {
                        url = locationUrl;
                        return statusCode;
                    }
                }
                if (!needContinue && statusCode != HttpURLConnection.HTTP_PARTIAL && statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_MOVED_TEMP) {
                    Log.e("FileDownloadTask", "getStatusCode：" + statusCode);
                    TaskLogger.log("FileDownloadTask#download : StatusCode is not 200, return error " + url);
                    if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        return 5;
                    }
                    return 2;
                }
                input = connection.getInputStream();
                String contentEncodeing = connection.getContentEncoding();	// 解决gzip方式下载数据
                // With gzip encoding the stream is decompressed, so the bytes written are the
                // decoded content.
                if (contentEncodeing != null && contentEncodeing.equalsIgnoreCase("gzip")) {
                    input = new GZIPInputStream(new BufferedInputStream(input));
                }

                // getContentLength is -1 when the length is unknown, and on a resumed 206 it is
                // the remaining length rather than the total.
                int fileLen = connection.getContentLength();
                // A fresh download stores a record with zero progress before any byte is written,
                // so an interrupted transfer leaves a record that can be resumed.
                if (!needContinue) {
                    record = new DownloadRecord();
                    record.setDownloadedSize(0);
                    record.setTotalSize(fileLen);
                    record.setPath(pathTarget);
                    store.insertRecord(record);
                    file = new File(pathTarget);
                    try {
                        File parentFile = file.getParentFile();
                        if (!parentFile.exists()) {
                            try {
                                // The result of getExternalCacheDir is unused, and any exception
                                // from it is ignored so that mkdirs still runs.
                                if (!BaseInfo.isForQihooHelper(context)) {
                                    context.getExternalCacheDir();
                                }
                            } catch (Exception e) {
                            }
                            parentFile.mkdirs();
                        }
                        // createNewFile returns false when the file already exists; the code then
                        // waits 5 ms and opens the file anyway, writing from position 0.
                        if (file.createNewFile()) {
                            raf = new RandomAccessFile(file, "rws");
                        } else {
                            Logger.d("createNewFile false wait 5ms ");
                            file.createNewFile();
                            try {
                                Thread.sleep(5);//等待5毫秒
                            } catch (InterruptedException e) {
                            }
                            raf = new RandomAccessFile(file, "rws");
                        }
                    } catch (FileNotFoundException e) {
                        try {
                            Logger.d("FileNotFoundException createNewFile false wait 5ms ");
                            file.createNewFile();
                            try {
                                Thread.sleep(5);//等待5毫秒
                            } catch (InterruptedException e1) {
                            }
                            raf = new RandomAccessFile(file, "rws");
                        } catch (FileNotFoundException e1) {
                            Logger.d("FileNotFoundException 文件创建失败" + e1.getMessage());
                            return 13;
                        }
                    }
                }
                //开始下载文件
                contentSize = Math.min(102400, fileLen);
                // The buffer holds at most 102400 bytes and is no larger than the content: a
                // length of 5000 gives a 5000-byte buffer, while -1 or 0 gives 102400.
                if (contentSize == 0 || contentSize == -1) {
                    contentSize = 102400;
                }

                byte[] buf = new byte[contentSize];
                int n = -1;

                // Counting starts at the stored offset, which is 0 for a fresh download, so the
                // saved progress is the absolute size of the temp file.
                int alreadyread = record.getDownloadedSize();
                while (-1 != (n = input.read(buf))) {
                    raf.write(buf, 0, n);
                    alreadyread += n;
                    // Progress is saved after every chunk, so a failure mid-stream leaves a record
                    // from which the next attempt resumes.
                    store.updateProgress(pathTarget, alreadyread);
                }
                // The record is deleted as soon as the stream ends and before the rename, so a
                // failed rename does not lead to a later resume.
                store.deleteRecord(record);
                reportPoint();

                // For timestamped tasks the final name is the path without the suffix, and any
                // file already there is deleted first.
                if (timestamped) {
                    try{
                        outputFile = new File(path);
                        outputFile.delete();
                    }catch (Exception e){
                    }
                }
                // If the rename fails but the target exists with the temp file's length, the
                // download counts as success. Otherwise the code waits 10 ms, deletes the target
                // and renames once more, returning 12 if that also fails.
                if (!file.renameTo(outputFile)) {
                    if (outputFile.exists() && outputFile.length() == file.length()) {
                        TaskLogger.log("Download task success : " + url);
                        return 0;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    if (!file.renameTo(outputFile)) {
                        Logger.d("FileNotFoundException 文件重命名 错误");
                        return 12;
                    }
                }
                TaskLogger.log("Download task success : " + url);
                reportPoint();
                return 0;
            } catch (UnknownHostException unknownHostException) {
                TaskLogger.log("Download fail : illegal url : "
                        + unknownHostException.getMessage() + ";" + url + ",3");
                unknownHostException.printStackTrace();
                return 21;
            } catch (IllegalArgumentException illegalUrlException) {
                TaskLogger.log("Download fail : illegal url : "
                        + illegalUrlException.getMessage() + ";" + url + ",3");
                illegalUrlException.printStackTrace();
                return 3;
            } catch (SocketException connectFailedException) {
                TaskLogger.log("Download fail : SocketException : "
                        + connectFailedException.getMessage() + ";" + url+",3");
                connectFailedException.printStackTrace();
                return 16;
            } catch (ConnectTimeoutException connectTimeoutException) {
                TaskLogger.log("Download fail : ConnectTimeoutException : "
                        + connectTimeoutException.getMessage() + ";" + url+",7");
                connectTimeoutException.printStackTrace();
                return 7;
            } catch (SocketTimeoutException socketTimeoutException) {
                TaskLogger.log("Download fail : SocketTimeoutException : "
                        + socketTimeoutException.getMessage() + ";" + contentSize + url+",8");
                socketTimeoutException.printStackTrace();
                return 8;
            } catch (IOException ioException) {
                TaskLogger.log("Download fail : IOException : "
                        + ioException.getMessage() + ioException.toString() + url + ",路径=" + pathTarget+"错误号=10");
                ioException.printStackTrace();
                return 10;
            } catch (Exception e) {
                TaskLogger.log("Download fail : Exception 未知错误 : " + e.getMessage() + url + ",6");
                e.printStackTrace();
                return 6;
            } finally {
                // Resources are released on every path out of the try, including the early status
                // returns; an IOException from any close is ignored.
                try {
                    if (raf != null) {
                        raf.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (store != null) {
                        store.close();
                    }
                } catch (IOException e) {
                }
            }
        } else {
            TaskLogger.log("sdcard error.");
            return 4;
        }
    }

    /**
     * Called at the start of run, and in download before connecting, after the status arrives, at
     * end of stream and on success.
     */
    public final void reportPoint() {
        if (pointEnabled && !TextUtils.isEmpty(pointName)) {
            TestUtil.PointTimeExt.point(pointName);
        }
    }

    @Override
    public void run() {
        if (!checkReady()) {
            return;
        }
        reportPoint();
        int result = download();
        // onFinished runs once per attempt, before the retries below call run again on the same
        // thread.
        onFinished();

        // The listener receives 1 for success, with the result code as the last argument.
        if (result == 0 || result == 1) {  // 文件存在或者下载成功
            if (listener != null) {
                listener.onDownloadFinish(url, path, tag, 1, result);
            }
        }  else
        if ((result == 7 //ConnectTimeoutException
                || result == 8  //SocketTimeoutException
                ||  result == 21  //UnknownHostException
                ) && StringConst.canChangeHost(url)) {  // 换一个主机重试
            url = StringConst.changeHost(url);
            run();
            return;
        }else if (HttpURLConnection.HTTP_MOVED_TEMP == result) {
            run();
        }  else {
            Logger.d("FileDownloadTask", "receive other error!!!status>>>" + result + ";url=" + url);
            // Failures are reported as 3 when the server answered 404 (code 5) and as 2 for every
            // other code.
            if (listener != null) {
                listener.onDownloadFinish(url, path, tag, result == 5 ? 3 : 2, result);
            }
        }
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * 打开一个URL连接
     */
    public HttpURLConnection 	openConnection(String url) {
        // Builds a GET connection through NetTool with a timeout argument of 10000, and returns
        // null when the URL is malformed or creation throws.
        try {
            URL u = new URL(url);
            return NetTool.createConnection(u, "GET", 10000);
        } catch (Exception e) {

        }
        return null;
    }

    public void setListener(DownloadCallback listener) {
        this.listener = listener;
    }


    /**
     * 用于表示任务执行状态
     */
    public enum TaskStatus {
        /** 任务成功结束 */
        FINISHED_SUCCESS,
        /** 任务执行异常，失败结束 */
        FINISHED_FAIL,
        /** 任务未结束，未开始执行，尚在队列等待线程执行 */
        UNFINISHED_UNBEGIN,
        /** 任务未结束，正在执行 */
        UNFINISHED_EXECUTING
    }

}
