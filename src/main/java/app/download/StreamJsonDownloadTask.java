/*
 * Downloads one URL to a local path over HTTP by streaming into a sibling ".download" file and
 * renaming it onto the target, and returns an integer status for the result. run() checks
 * checkReady(), calls download(), may retry it once after switching the host, calls onFinished(),
 * then turns the status into a listener callback. The context, url, path, tag and listener fields
 * come from FileDownloadTask. run reassigns url before the retry, so the callback reports the URL
 * of the last attempt.
 */
package app.download;

import android.content.Context;
import android.util.Log;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import app.download.util.NetworkUtil;
import app.download.util.TaskLogger;

/**
 * 文件下载任务类
 */
public class StreamJsonDownloadTask extends FileDownloadTask {

	/**
	 * Adds no state of its own; every argument goes straight to FileDownloadTask.
	 */
	public StreamJsonDownloadTask(Context context, String url, String path, int priority, String tag,
			boolean timestamped, DownloadCallback listener, String pointName, boolean pointEnabled) {
		super(context, url, path, priority, tag, timestamped, listener, pointName, pointEnabled);

	}

	/**
	 * Returns 0 when a new file was written, 1 when an existing file already matched the reported
	 * length, and a different nonzero code for each failure: 4 storage, 20 network, 9 space, 2 or
	 * 5 HTTP status, 13 file creation, 12 rename, and one code per exception type.
	 */
	@Override
	public int download() {
		TaskLogger.log("StreamJsonDownloadTask--" + "Download task begin : " + url);
		// Storage is checked before the network, so a missing or read-only card returns 4 even
		// when the network is also down.
		if (StorageUtils.isSDCardPresent() && StorageUtils.isSdCardWrittenable()) {
			if (!NetworkUtil.isNetworkAvailable(context)) {
				TaskLogger.log("StreamJsonDownloadTask--" + "network error." + url);
				return 20;
			}

			if (!StorageUtils.checkAvailableStorage()) {
				TaskLogger.log("StreamJsonDownloadTask--" + "ERROR --- SD卡内存空间不足10M" + url);
				return 9;
			}

			// Bytes go to this temporary name first, so the target path only ever receives a fully
			// written file through the rename.
			String tempFilePath = path + ".download";

			InputStream inputStream = null;
			OutputStream outputStream = null;
			try {
				HttpURLConnection httpConn = openConnection(url);
				httpConn.setRequestProperty("Connection", "Keep-Alive");
				int statusCode = httpConn.getResponseCode();
				// Both 200 and 206 are accepted, but no Range header is sent and the temp file is
				// deleted first, so each download starts from byte zero.
				if (statusCode == HttpURLConnection.HTTP_PARTIAL || statusCode == HttpURLConnection.HTTP_OK) {

					inputStream = httpConn.getInputStream();
					// getContentLength gives -1 when the server sends no length. No file has
					// length -1, so an existing target is then always deleted and fetched again.
					long size = httpConn.getContentLength();
					String contentEncoding = httpConn.getContentEncoding();
					if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
						// With a gzip encoding the stream is decompressed before it is written, so
						// the file on disk holds the decoded bytes.
						inputStream = new GZIPInputStream(new BufferedInputStream(inputStream));// 处理数据流，解压缩返回的结果流
					}

					File mainFile = new File(path);
					File tempFile = null;
					if (mainFile.exists() && mainFile.length() == size) {
						// This early return still passes through the outer finally, which closes
						// the already opened input stream.
						return 1;
					} else if (mainFile.exists()) { // 主文件存在但大小与服务器返回的大小不一致时删除
						mainFile.delete();
					}

					byte[] buff = new byte[4096];
					int len = -1;
					try {
						tempFile = new File(tempFilePath);
						if (tempFile.exists()) {
							tempFile.delete();
						}
						// Creates the missing parent directories before the file is created, since
						// createNewFile would fail without them.
						if (!tempFile.getParentFile().exists()) {
							try {
								if (!BaseInfo.isForQihooHelper(context)) {
									context.getExternalCacheDir();
								}
							} catch (Exception e) {
							}
							tempFile.getParentFile().mkdirs();
						}
						try {
							// If createNewFile returns false, the code calls it once more, waits 5
							// ms and opens the stream anyway. A FileNotFoundException leads to one
							// more such attempt before giving up with 13.
							if (tempFile.createNewFile()) {
								outputStream = new FileOutputStream(tempFile);
							} else {
								Logger.d( "createNewFile false wait 5ms ");
								tempFile.createNewFile();
								try {
									Thread.sleep(5);
								} catch (InterruptedException e) {
								}
								outputStream = new FileOutputStream(tempFile);
							}
						} catch (FileNotFoundException e) {
							// 创建失败时再尝试一次
							try {
								Logger.d("FileNotFoundException createNewFile false wait 5ms ");
								tempFile.createNewFile();
								try {
									Thread.sleep(5);
								} catch (InterruptedException ie) {
								}
								outputStream = new FileOutputStream(tempFile);
							} catch (FileNotFoundException e1) {
								Logger.d( "FileNotFoundException 文件创建失败" + e1.getMessage());
								return 13;
							}
						}

						// Copies in 4 KB chunks until read returns -1. For example, a 10,000-byte
						// body takes three reads of 4096, 4096 and 1808 bytes.
						while ((len = inputStream.read(buff)) != -1) {
							outputStream.write(buff, 0, len);
						}
						outputStream.flush();
						// The output stream is flushed but not closed before the rename. It is
						// closed later in the outer finally.
						boolean renamed = tempFile.renameTo(mainFile);
						if (!renamed) {
							// 主文件已存在且大小与临时文件一致，视为下载成功
							if (mainFile.exists() && mainFile.length() == tempFile.length()) {
								TaskLogger.log("Download task success : " + url);
							} else {
								// 删除主文件后再重命名一次
								try {
									// Otherwise the code waits 10 ms, deletes the target and
									// renames once more. A second failure returns 12.
									Thread.sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								if (mainFile.exists()) {
									mainFile.delete();
								}
								renamed = tempFile.renameTo(mainFile);
								if (!renamed) {
									Logger.d( "FileNotFoundException 文件重命名 错误");
									return 12;
								} else {
									TaskLogger.log("Download task success : " + url);
								}
							}
						} else {
							TaskLogger.log("Download task success : " + url);
						}
						return 0;
					} catch (UnknownHostException e) {
						TaskLogger.log("Download fail : illegal url : " + e.getMessage() + ";" + url + ","
								+ 3);
						e.printStackTrace();
						return 21;
					} catch (IllegalArgumentException e) {
						TaskLogger.log("Download fail : illegal url : " + e.getMessage() + ";" + url + ","
								+ 3);
						e.printStackTrace();
						return 3;
					} catch (SocketException e) {
						TaskLogger.log(
								"Download fail : SocketException : " + e.getMessage() + ";" + url + ","
										+ 3);
						e.printStackTrace();
						return 16;
					} catch (org.apache.http.conn.ConnectTimeoutException e) {
						TaskLogger.log(
								"Download fail : ConnectTimeoutException : " + e.getMessage() + ";" + url + ","
										+ 7);
						e.printStackTrace();
						return 7;
					} catch (SocketTimeoutException e) {
						TaskLogger.log(
								"Download fail : SocketTimeoutException : " + e.getMessage() + ";" + url + ","
										+ 8);
						e.printStackTrace();
						return 8;
					} catch (IOException e) {
						TaskLogger.log("Download fail : IOException : " + e.getMessage() + e.toString() + url + ",路径="
								+ tempFilePath + "错误号=" + 10);
						e.printStackTrace();
						return 10;
					} catch (Exception e) {
						TaskLogger.log("Download fail : Exception 未知错误 : " + e.getMessage() + url + ","
								+ 6);
						e.printStackTrace();
						return 6;
					}
				} else {
					Log.e("StreamJsonDownloadTask", "getStatusCode：" + statusCode);
					TaskLogger.log("FileDownloadTask#download : StatusCode is not 200, return error " + url);
					// Only 404 gets its own code (5). Every other status that is neither 200 nor
					// 206 returns 2.
					if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
						return 5;// 404错误，不再尝试下载
					}
					return 2;
				}
			} catch (UnknownHostException e) {
				TaskLogger.log("Download fail : illegal url : " + e.getMessage() + ";" + url + ","
						+ 3);
				e.printStackTrace();
				return 21;
			} catch (IllegalArgumentException e) {
				TaskLogger.log("Download fail : illegal url : " + e.getMessage() + ";" + url + ","
						+ 3);
				e.printStackTrace();
				return 3;
			} catch (SocketException e) {
				TaskLogger.log(
						"Download fail : SocketException : " + e.getMessage() + ";" + url + ","
								+ 3);
				e.printStackTrace();
				return 16;
			} catch (org.apache.http.conn.ConnectTimeoutException e) {
				TaskLogger.log(
						"Download fail : ConnectTimeoutException : " + e.getMessage() + ";" + url + ","
								+ 7);
				e.printStackTrace();
				return 7;
			} catch (SocketTimeoutException e) {
				TaskLogger.log(
						"Download fail : SocketTimeoutException : " + e.getMessage() + ";" + url + ","
								+ 8);
				e.printStackTrace();
				return 8;
			} catch (IOException e) {
				TaskLogger.log("Download fail : IOException : " + e.getMessage() + e.toString() + url + ",路径="
						+ tempFilePath + "错误号=" + 10);
				e.printStackTrace();
				return 10;
			} catch (Exception e) {
				TaskLogger.log(
						"Download fail : Exception 未知错误 : " + e.getMessage() + url + "," + 6);
				e.printStackTrace();
				return 6;
			} finally { // clean action in finally block
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e) {
				}
			}
		} else {
			TaskLogger.log("StreamJsonDownloadTask--" + "sdcard error.");
			return 4;
		}
	}

	@Override
	public void run() {

		// When checkReady() fails, run returns at once: no download, no onFinished() and no
		// listener call.
		if (!checkReady()) {
			return;
		}

		int finishedStatus = download();
		// 超时或域名解析失败时切换域名重试一次
		if ((finishedStatus == 7
				|| finishedStatus == 8
				|| finishedStatus == 21)
				&& StringConst.canChangeHost(url)) {
			url = StringConst.changeHost(url);
			finishedStatus = download();
		}
		// onFinished() runs before the listener is called, whatever the result was.
		onFinished();

		if (finishedStatus == 0 || finishedStatus == 1) {


			if (listener != null) {
				// Both 0 and 1 are reported with result 1. The raw status is passed as the last
				// argument, so the listener can tell a fresh download from one that was skipped.
				listener.onDownloadFinish(url, path, tag, 1, finishedStatus);
			}
		} else {
			Logger.d( "StreamJsonDownloadTask", "receive other error!!!status>>>" + finishedStatus + ";url=" + url);

			if (listener != null) {
				// A 404 (status 5) is reported as result 3 and every other failure as 2. For
				// example, a socket timeout that also fails on the retried host gives result 2
				// with status 8.
				listener.onDownloadFinish(url, path, tag,
						finishedStatus == 5 ? 3
								: 2,
						finishedStatus);
			}
		}
	}

}
