/*
 * Callback contract reporting a finished download's url, local path, tag, status and error code.
 */
package app.download;

public interface DownloadCallback {
    /**
     * 回调结果接口
     ***/
    public void onDownloadFinish(String url, String path, String tag, int status, int errCode);
}
