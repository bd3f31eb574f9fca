/*
 * Drives the download of a stream app. It reads the app's cached json, or fetches it, into a
 * DownloadGroup of pages (DownloadItem) and their files (DownloadFile). Unfinished files become
 * TaskRequests for DownloadTaskManager, and their callbacks update file, page and app states and
 * send broadcasts through AppStreamUtils, with state 1 meaning done and 2 meaning failed. Apps
 * with a pages zip, an idle zip (whose url is the signature field) or a label index zip fetch and
 * unzip archives instead of single files. currentApp and currentPage are the shared state:
 * handleJson sets the first and handleStreamJson the second, and later steps read them. Wap2app
 * ids take a separate path that only fetches and unzips an index zip.
 */
package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import app.download.DownloadTaskManager.TaskRequest;
import app.download.util.TaskLogger;
import app.download.util.ZipUtils2;

import app.stream.status.StreamStatusManager;

import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.MessageHandler;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.JSONUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

import org.json.JSONObject;

public class AppStreamTaskManager {
	public static final String TAG = "AppStreamTaskManager";

	public Context context;
	/**
	 * The app whose json was last parsed or reused by handleJson; cleared when its json file is
	 * missing, when it is removed, or when another app is made current.
	 */
	public DownloadGroup currentApp;
	/**
	 * Main page of the app last handled by handleStreamJson; preparePages needs it set, and
	 * scheduleResourcesTasks skips per-file tasks while it has a base url.
	 */
	public DownloadItem currentPage;

	// 需要静默启动的appid集合
	public ArrayList<String> pendingLaunchAppIds = new ArrayList<String>();


	public AppStreamTaskManager(Context context) {
		this.context = context;
	}

	public void setCurrentApp(String appid, String json, String wap2appIndexUrl) {
		// Switching apps drops the former app's tasks to priority 200 and clears currentApp, so
		// handleJson parses the new app's json instead of reusing the old group.
		if (currentApp != null && !currentApp.getAppId().equals(appid)) {
			TaskLogger.debug("AppStreamTaskManager#setCurrentApp : reset former app task priority");
			setAppPriority(currentApp, 200);
			currentApp = null;
		}
		// 与wap2app流应用合并处理
		TaskLogger.debug("AppStreamTaskManager#setCurrentApp appid=" + appid);
		scheduleJsonTask(appid, json, context, wap2appIndexUrl);
	}

	/**
	 * Re-reads the app's json, reusing currentApp when it already holds this appid. A finished app
	 * (state 1) goes through refreshAppInfo with id "appstream" and no page, so it is marked
	 * complete and broadcast; otherwise its unfinished files are queued, unless the current page
	 * uses a pages zip.
	 */
	public void resumeDownload(final String appid) {
		String json = AppStreamUtils.getJsonFilePath(appid);
		DownloadGroup appInfo = handleJson(json, appid );
		if(appInfo != null ) {
			appInfo.updateState(true);
			if(appInfo.getState() == 1) {
				refreshAppInfo(appInfo, "appstream");
			}else{
				scheduleResourcesTasks(appInfo);
			}
		}else{
			Logger.e("resumeDownload","appInfo为空，请查看数据信息是否正确");
		}
	}

	/**
	 * Both getters return a fresh empty list rather than null when no app is current, so callers
	 * can loop without a check.
	 */
	public final List<DownloadItem> getPageInfos() {
		return (currentApp != null ? currentApp.getFiles() : new ArrayList<DownloadItem>());
	}
	public final List<DownloadFile> getResources() {
		return (currentApp != null ? currentApp.getAllFiles() : new ArrayList<DownloadFile>());
	}

	public void removeAppTask(String appid) {
		String json = AppStreamUtils.getJsonFilePath(appid);
		if(currentApp != null && currentApp.getAppId().equals(appid)) {
			currentApp = null;
		}
		// Parsed directly rather than through handleJson, so the app being removed does not become
		// currentApp again; only its unfinished files turn into tasks to remove.
		DownloadGroup appInfo = AppStreamUtils.parseAppJson(json, appid);
		if(appInfo == null) return;
		List<TaskRequest> taskRequestList = toDownloadTasks(appInfo.getAllFiles());
		if (!taskRequestList.isEmpty()) {
			TaskLogger.debug("AppStreamTaskManager#removeAppTask");
			DownloadTaskManager.getInstance().removeTasks(taskRequestList);
		}
	}

	/**
	 * currentPage must be set, and its appid names the pages zip. Returns true only when a
	 * pages zip download was started. The page loop stops at the first page that broadcast a final
	 * state.
	 */
	public boolean preparePages(String pageId) {
		File zipFile = new File(AppStreamUtils.getPagesZipFilePath(currentPage.getAppId()));

		boolean hasPagesZip;
		// A pages zip counts as present only when it exists with non-zero length, so an empty
		// leftover file is downloaded again.
		if (zipFile.exists() && zipFile.length() > 0){
			// 存在pageszip文件
			hasPagesZip = true;
		}else{
			hasPagesZip = false;
		}


		// With a base url and no zip yet, only the zip download starts and no page is broadcast;
		// otherwise the main page is tried before the other pages.
		if (!TextUtils.isEmpty(currentPage.getBaseUrl()) && !hasPagesZip) {
			// 下载zip包并解压到目标目录
			downloadPagesZip(this.currentPage, true);
			return true;
		}else{
			List<DownloadItem> pageInfos = getPageInfos();

			if (currentApp != null && refreshPageInfo(currentApp.getMainFile() , pageId))
				return false;
			for (final DownloadItem pageInfo : pageInfos) {
				if (refreshPageInfo(pageInfo , pageId)) {
					return false;
				}
			}
			return false;
		}
	}

	public String getCurrentAppId(String appId) {
		return (currentApp != null ? currentApp.getAppName() : null);
	}


	public final boolean sendPageInfoBroadcast(final DownloadItem pageInfo) {
		final String appid = pageInfo.getAppId();
		String pageId = pageInfo.getName();
		String pageUrl = pageInfo.getFilePath();
		// Type 4 marks a ready page and 3 one that is not; the broadcast status is the page state,
		// 1 or 2. Pages in any other state send nothing and return false, which tells
		// refreshPageInfo to raise priorities instead.
		final int type = (pageInfo.isReady() ? 4 : 3);

		if (pageInfo.getState() == 1) {
			if (type == 4) {
				// A queued silent launch is handled once, on the first finished and ready page of
				// that app: the launch type is stored, the icon is fetched for a shortcut, all the
				// group's resources are queued and the id leaves the list.
				if (pendingLaunchAppIds.contains(appid)) {
					// 如果pendingLaunchAppIds列表中包含此appid，静默启动处理
					SP.setBundleData("pdr", appid + "LAUNCHTYPE", "silent");
					String appName = getAppName(appid);
					loadAppIcon(appid, appName);
					scheduleResourcesTasks(pageInfo.getGroup());
					pendingLaunchAppIds.remove(appid);
				}
				TaskLogger.debug("AppStreamTaskManager#sendPageInfoBroadcast : Main PageInfo download success");
			}
			// 回调流应用页面相关信息
			TaskLogger.debug("AppStreamTaskManager#sendPageInfoBroadcast : download success pageUrl=" + pageId);
			AppStreamUtils.sendDownloadFinishBroadcast(context, pageId, pageUrl, appid, "appstream", type, 1);
			return true;
		} else if (pageInfo.getState() == 2) {
			TaskLogger.debug("AppStreamTaskManager#refreshPageInfo : PageInfo download fail : " + pageInfo.getName());
			AppStreamUtils.sendDownloadFinishBroadcast(context, pageId, pageUrl, appid, "appstream", type, 2);
			return true;
		}
		return false;
	}

	/**
	 * The signature field holds the idle zip's url. Without it the app directory is marked
	 * complete at once; with a non-empty zip already on disk nothing is scheduled here.
	 */
	public final void downloadIdleZip(DownloadItem pageInfo, boolean retry) {
		if(pageInfo != null ) {
			String appid =  pageInfo.getGroup().getAppId();
			if (!TextUtils.isEmpty(pageInfo.getSignature())) {
				final String idleZipPath = AppStreamUtils.getIdleZipFilePath(appid);
				final File idleZip = new File(idleZipPath);
				if(!idleZip.exists() || idleZip.length() <= 0) {
					// idle zip包未下载
					TaskRequest task = new TaskRequest();
					task.url = pageInfo.getSignature();
					task.path = AppStreamUtils.getIdleZipFilePath(appid);
					task.priority = 1;
					task.listener = new DownloadCallback() {
						@Override
						public void onDownloadFinish(String url, String path, String id, int status, int errCode) {
							// Only one retry: the second call passes retry false, so a second
							// failure ends here.
							if(status == 2) {
								// 1下载失败重试一次
								if(retry) {
									downloadIdleZip(pageInfo, false);
								}
							}else{
								// 下载成功，解压zip到该应用目录
								processIdleZip(pageInfo);
							}
						}
					};
					DownloadTaskManager.getInstance().scheduleTask(context, task);
				}
			} else {
				StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(pageInfo.getAppId()));
			}
		}
	}

	/**
	 * A null page falls back to currentPage. A non-empty zip already on disk is unzipped at once;
	 * otherwise it is downloaded at priority 1 with at most one retry.
	 */
	public void downloadPagesZip(final DownloadItem pageInfo_, final boolean retry) {

		DownloadItem pageInfo = null;
		// 获取当前page
		if(pageInfo_ != null)
			pageInfo = pageInfo_;
		else if(currentPage != null)
			pageInfo = currentPage;
		else
			return;

		String appid =   pageInfo.getGroup().getAppId();
		if(TextUtils.isEmpty(pageInfo.getBaseUrl())) {//base url为空则不下载页面zip包
			return;
		}
		// 判断本地是否已经存在对应的zip包
		final String pageZipPath = AppStreamUtils.getPagesZipFilePath(appid);
		final File pageZip = new File(pageZipPath);
		if(pageZip.exists() && pageZip.length() > 0) {
			// 页面zip包已下载，直接解压zip
			processPagesZip(pageInfo);
		} else {
			// 页面zip包未下载
			TaskRequest task = new TaskRequest();
			task.url = pageInfo.getBaseUrl();
			task.path = AppStreamUtils.getPagesZipFilePath(appid);
			task.priority = 1;
			task.listener = new DownloadCallback() {
				@Override
				public void onDownloadFinish(String url, String path, String id, int status, int errCode) {
					if(status == 2) {
						// 1下载失败重试一次
						if(retry) {
							// With a null argument the callback reads currentPage when the
							// download ends, which may be a different page from the one current
							// when it was scheduled.
							if(pageInfo_ == null){
								downloadPagesZip(currentPage, false);
							}else{
								downloadPagesZip(pageInfo_, false);
							}
						}
						// 2下载失败重试一次之后还是失败则下面处理
						else {
							// After the retry also fails, the page is set to state 2 and broadcast
							// with status 2.
							if(pageInfo_ == null){ //默认主页面
								currentPage.setState(2);
								sendPageInfoBroadcast(currentPage);
								StreamStatusManager.getInstance().updateStatus(currentPage.getAppId());
							}else{
								pageInfo_.setState(2);
								sendPageInfoBroadcast(pageInfo_);
								StreamStatusManager.getInstance().updateStatus(pageInfo_.getAppId());
							}
						}
					}else{// 下载成功，解压zip到该页面目录
						if(pageInfo_ == null){
							processPagesZip(currentPage);
						}else{
							processPagesZip(pageInfo_);
						}
						StreamStatusManager.getInstance().updateStatus("");
					}
				}
			};
			DownloadTaskManager.getInstance().scheduleTask(context, task);
		}
	}

	public final void sendWap2AppIndexBroadcast(String appid, String appName, String path, int ret) {
		AppStreamUtils.sendDownloadFinishBroadcast(context, appName, path, appid, "wap2app_index", 8, ret);
	}

	/**
	 * Finished files are left out of the update.
	 */
	public final void setPagePriority(final DownloadItem pageInfo, final int priority) {
		// addOrUpdateTasks re-submits the page's unfinished files, whose task priority comes from
		// each file's getOwnerPriority while the list is built.
		pageInfo.setPriority(priority);
		List<TaskRequest> taskRequestList = toDownloadTasks(pageInfo.getItems());
		if (!taskRequestList.isEmpty()) {
			DownloadTaskManager.getInstance().addOrUpdateTasks(taskRequestList);
		}
	}

	// 处理已下载的主页面zip包
	public final void processPagesZip(DownloadItem pageInfo) {
		if(pageInfo == null )
			return;
		pageInfo.extractPagesZip();

		List<DownloadFile> downloadFileList = pageInfo.getItems();
		for (final DownloadFile downloadFile : downloadFileList
		) {
			downloadFile.setStatus(1);
		}

		resumeDownload(pageInfo.getAppId());

		AppStreamUtils.sendDownloadFinishBroadcast(context, pageInfo.getBaseUrl(), "", pageInfo.getAppId(),
				"stream_page_zip", 6, 1);

		downloadIdleZip(pageInfo, true);
	}

	//处理idle模式下载的zip包
	public final void processIdleZip(DownloadItem pageInfo) {
		//解压idle zip包并发送完成广播
		if(pageInfo == null )
			return;
		// On an unzip error the directory is not marked complete and the type 7 broadcast carries
		// status 2.
		DownloadGroup downloadGroup = pageInfo.getGroup();
		if(downloadGroup == null)
			return;

		File zip = new File(AppStreamUtils.getIdleZipFilePath(downloadGroup.getAppId()));
		int status = 1;
		try {
			// ZipException is a subclass of IOException, so both catches end the same way with
			// status 2.
			ZipUtils2.unzip(zip, AppidUtils.getWWWFilePathByAppid(downloadGroup.getAppId()) + "/");
		} catch (ZipException e) {
			e.printStackTrace();
			status = 2;
		} catch (IOException e) {
			e.printStackTrace();
			status = 2;
		}

		if (status == 1)
			StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(pageInfo.getAppId()));

		AppStreamUtils.sendDownloadFinishBroadcast(context, pageInfo.getBaseUrl(), "", pageInfo.getAppId(),
				"stream_idle_zip", 7, status);

	}

	/**
	 * 设置AppInfo优先级
	 */
	public final void setAppPriority(DownloadGroup appInfo, int priority) {
		// Every page of the app gets the same priority, then all its unfinished files are
		// re-submitted; setCurrentApp uses 200 to push a former app back.
		List<DownloadItem> downloadItemList = appInfo.getFiles();
		for (final DownloadItem downloadItem : downloadItemList) {
			downloadItem.setPriority(priority);
		}
		List<TaskRequest> taskRequestList = toDownloadTasks(appInfo.getAllFiles());
		if (!taskRequestList.isEmpty()) {
			DownloadTaskManager.getInstance().addOrUpdateTasks(taskRequestList);
		}
	}

	/**
	 * 将DownloadFile转换为TaskRequest，并去除无用任务：成功or重复添加
	 */
	public final List<TaskRequest> toDownloadTasks(List<DownloadFile> downloadFileList) {
		// Example: two unfinished files share a url with owner priorities 3 and 1; one task
		// results with priority 1, and its callback is bound to the first file only.
		// onResourceDownloaded matches by url, so the second file is still updated. Files with
		// status 1 are skipped.
		List<TaskRequest> taskRequestList = new ArrayList<>();// 去重，合并优先级
		for (final DownloadFile downloadFile : downloadFileList) {

			if(downloadFile.getStatus() == 1) continue;

			TaskRequest taskRequest = findTaskByUrl(downloadFile.getUrl(), taskRequestList);
			if (taskRequest == null) {
				// 新Task，加入列表
				taskRequestList.add(toDownloadTask(downloadFile));
			} else {
				// 旧Task，更新优先级：取数值较小者
				taskRequest.priority = Math.min(taskRequest.priority, downloadFile.getOwnerPriority());
			}
		}
		return taskRequestList;
	}

	public final TaskRequest toDownloadTask(DownloadFile downloadFile) {
		TaskRequest taskRequest = new TaskRequest();
		taskRequest.url = downloadFile.getUrl();
		taskRequest.path = downloadFile.getFilePath();
		taskRequest.priority = downloadFile.getOwnerPriority();
		taskRequest.listener = createResourceCallback(downloadFile);
		return taskRequest;
	}

	/**
	 * 查找url所在的TaskRequest
	 */
	public final TaskRequest findTaskByUrl(String url, List<TaskRequest> taskRequestList) {
		// Linear search by url, so building a list of n tasks costs up to n squared comparisons;
		// url must be non-null or equals throws.
		for (final TaskRequest taskRequest : taskRequestList) {
			if (url.equals(taskRequest.url)) {
				return taskRequest;
			}
		}
		return null;
	}

	/**
	 * Returns the manifest's name field, or appid when the manifest can't be read or its json
	 * can't be parsed. The raw bytes are used unless decryptManifest returns a non-null string.
	 */
	public final String getAppName(String appid) {
		String text;
		FileInputStream fstream = null;
		try {
			final String manifestPath = StorageUtils.getAppManifestPath(appid);
			fstream = new FileInputStream(manifestPath);
			UnicodeInputStream uIn = new UnicodeInputStream(fstream, Charset.defaultCharset().name());
			final byte[] strbyte = IOUtil.getBytes(uIn);
			text = new String(strbyte);
			String manifestDecryptStr = decryptManifest(strbyte);
			if (manifestDecryptStr != null)
				text = manifestDecryptStr;
		} catch (IOException e) {
			e.printStackTrace();
			Logger.e("parseConfig error=" + e.getMessage());
			return appid;
		} finally {
			IOUtil.close(fstream);
		}
		String appName = appid;
		try {
			JSONObject jsonObj = new JSONObject(text);
			appName = JSONUtil.getString(jsonObj, "name");
		} catch (Exception e) {
			// manifest解析失败时返回appid
		}
		return appName;
	}


	/**
	 * Reuses currentApp when it already holds appId, refreshing its state, and parses the file
	 * otherwise; a parsed group becomes currentApp. A missing file clears both currentApp and
	 * currentPage.
	 */
	public final DownloadGroup handleJson(String jsonFilePath, String appId) {
		File jsonFile = new File(jsonFilePath);
		if (!jsonFile.exists()) {
			currentApp = null;
			currentPage = null;
			return null;
		}
		TaskLogger.debug("AppStreamTaskManager#handleJson : find json file");

		DownloadGroup appinfo = null;
		if (currentApp != null && currentApp.getAppId().equals(appId)) {
			currentApp.updateState(true);
			appinfo = currentApp;
		} else {
			appinfo = null;
		}

		if (appinfo == null)
			appinfo = AppStreamUtils.parseAppJson(jsonFilePath,appId);

		if (appinfo != null) {
			TaskLogger.debug("AppStreamTaskManager#handleJson : parse json to appInfo succeed");

			currentApp = appinfo;
			return appinfo;

		}else if (!jsonFile.delete()) {
			TaskLogger.debug("AppStreamTaskManager#handleJson : 文件删除第一次失败");
			try {
				Thread.sleep(5);
				if (!jsonFile.delete()){
					TaskLogger.debug("AppStreamTaskManager#handleJson : 文件删除第二次失败");
					TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(11, 1));
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return null;
	}
	public final DownloadCallback createJsonCallback(final String appid) {
		return new DownloadCallback() {
			@Override
			public void onDownloadFinish(String url, String path, String fileName, int status, int errCode) {
				// The error is only recorded. handleStreamJson still runs so it can parse the file
				// or broadcast the failure; it reads this app's file, not currentApp, which may by
				// now be another app.
				if(errCode != 0) {
					TaskLogger.info("AppStreamTaskManager generateStreamJsonCallback " + appid + " appstream.json failed " + errCode);
					TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(errCode, 1));
				}
				handleStreamJson(null, appid, url, path, false ,errCode);
			}
		};

	}

	public final void deleteAppBundleData(String appid) {
			AppStreamUtils.deleteAppBundleData(context, appid);
	}

	/**
	 * Wap2app ids stop once their index zip is scheduled. A cached json whose app is finished only
	 * sends the type 5 success broadcast; an unfinished one goes to handleStreamJson. With no
	 * usable json, old bundle data is removed and the json is fetched at priority 0.
	 */
	public final void scheduleJsonTask(String appid, String json, Context context, String wap2appIndexUrl) {
		if (checkAndScheduleWap2AppTask(appid, AppStreamUtils.getWap2AppIndexUrl(appid, json, context, wap2appIndexUrl), json, context, wap2appIndexUrl)) {
			return;
		}
		String jsonUrl = AppStreamUtils.getJsonUrl(appid, json, context, wap2appIndexUrl);
		String jsonFilePath = AppStreamUtils.getJsonFilePath(appid);
		DownloadGroup appInfo = handleJson(jsonFilePath, appid);
		if (appInfo != null) {
			if (appInfo.getState() == 1) {
				String appName = appInfo.getAppName();
				String rootPath = AppidUtils.getWWWFilePathByAppid(appid);
				AppStreamUtils.sendDownloadFinishBroadcast(this.context, appName, rootPath, appid, "appstream", 5, 1);
			} else {
				handleStreamJson(appInfo, appid, jsonUrl, jsonFilePath, false);
			}
			return;
		}
		deleteAppBundleData(appid);
		TaskLogger.info("AppStreamTaskManager scheduleJsonTask will download " + appid + " appstream.json");
		TaskRequest task = new TaskRequest();
		task.url = jsonUrl;
		task.path = jsonFilePath;
		task.priority = 0;
		task.listener = createJsonCallback(appid);
		task.tag = "appstreamjson";
		DownloadTaskManager.getInstance().scheduleTask(this.context, task);
	}

	public final DownloadCallback createWap2AppIndexCallback(final String appid, String json, final Context context, final String wap2appIndexUrl) {
		return new DownloadCallback() {
			@Override
			public void onDownloadFinish(String url, String path, String fileName, int status, int errCode) {
				// 解压失败标记
				int unzipFailed = 0;
				// A download without error still counts as failure (2) until the file is present,
				// non-empty and unzipped; the zip is deleted either way. With a non-zero errCode
				// the downloader's status is kept.
				if (errCode == 0) {
					status = 2;
					File file = new File(path);
					if (file.exists() && file.length() > 0) {
						try {
							ZipUtils2.unzip(file, AppidUtils.getWWWFilePathByAppid(appid) + "/");
							status = 1;
						} catch (IOException e) {
							e.printStackTrace();
							unzipFailed = 1;
						}
					}
					file.delete();
				}
				// 失败时切换备用域名重试
				if (status != 1 && StringConst.canChangeHost(url)) {
					String newUrl = StringConst.changeHost(url);
					checkAndScheduleWap2AppTask(appid, newUrl, path, context, wap2appIndexUrl);
					return;
				}
				if (status != 1) {
					TaskLogger.info("AppStreamTaskManager wap2AppIndexCallback " + appid + " wap2app_index.zip failed " + errCode);
					// Error code 14 marks an unzip failure; otherwise the download's errCode is
					// recorded.
					TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(unzipFailed != 0 ? 14 : errCode, 4));
				}
				sendWap2AppIndexBroadcast(appid, url, path, status);
			}
		};
	}

	/**
	 * Returns whether appid is a wap2app id; only then is old bundle data removed and the index
	 * zip scheduled at priority 0 with timing points keyed by appid.
	 */
	public final boolean checkAndScheduleWap2AppTask(String appid, String indexUrl, String json, Context context, String wap2appIndexUrl) {
		boolean isWap2App = BaseInfo.isWap2AppAppid(appid);
		TaskLogger.info("AppStreamTaskManager checkAndScheduleWap2AppTask " + appid + ";" + isWap2App);
		if (isWap2App) {
			deleteAppBundleData(appid);
			String indexFilePath = AppStreamUtils.getWap2AppIndexFilePath(appid);
			TaskRequest task = new TaskRequest();
			task.url = indexUrl;
			task.path = indexFilePath;
			task.priority = 0;
			task.listener = createWap2AppIndexCallback(appid, json, context, wap2appIndexUrl);
			task.tag = "wap2app_index";
			task.pointName = appid;
			task.pointEnabled = true;
			TestUtil.PointTimeExt.point(appid);
			DownloadTaskManager.getInstance().scheduleTask(this.context, task);
		}
		return isWap2App;
	}

	public void loadAppIcon(String appId, String appName) {
		// The screen width in pixels, as a string, goes into the icon url; loading runs later,
		// when MessageHandler executes the IconLoadMessage.
		String url = DataInterface.getIconImageUrl(appId, "" + context.getResources().getDisplayMetrics().widthPixels);

		MessageHandler.sendMessage(new IconLoadMessage(this,url,appId,appName) , null);
	}

	public final String decryptManifest(byte[] data) {
		return BaseInfo.handleEncryption(context, data);
	}

	/**
	 * Overload for callers with no download error, passing errCode -1.
	 */
	public final void handleStreamJson(DownloadGroup appInfo, final String appid, final String url, final String path, final boolean retry  ) {
		handleStreamJson(appInfo ,appid , url ,path ,retry ,-1);
	}

	/**
	 * Broadcasts the json result as type 2, status 2 with errCode when no group could be read and
	 * 1 otherwise, then makes the main page currentPage. A main page with a label fetches the
	 * index zip at that url, or reuses a non-empty one on disk, before its files are queued;
	 * without a label the main page's unfinished files are queued at once.
	 */
	public final void handleStreamJson(DownloadGroup appInfo, final String appid, final String url, final String path, final boolean retry ,int errCode ) {

			if (BaseInfo.useStreamAppStatistic(context)) {
				Logger.d("download_manager", "over stream.json ");
				TestUtil.PointTime pointTime = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
				if (pointTime != null) {
					pointTime.point(1);
				}
			}

			if(appInfo == null){
				appInfo = handleJson(path, appid);
			}

		if (appInfo == null) {
				TaskLogger.debug("AppStreamTaskManager#generateStreamJsonCallback : Json download fail");
				AppStreamUtils.sendDownloadFinishBroadcast(context, url, path, appid, "appstreamjson",
						2, 2 ,errCode);
			} else {
				AppStreamUtils.sendDownloadFinishBroadcast(context, url, path, appid, "appstreamjson",
						2, 1);
				if (BaseInfo.useStreamAppStatistic(context)) {
					TestUtil.PointTime pointTime = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
					if (pointTime != null) {
						pointTime.point(2);
					}
				}

				final DownloadItem mainPageInfo = appInfo.getMainFile();
				currentPage = mainPageInfo; //重新赋值currentPage

				if(!TextUtils.isEmpty(mainPageInfo.getLabel())) {
					final String idlePageZip = AppStreamUtils.getIndexZipFilePath(appid);
					File idleZip = new File(idlePageZip);
					if(idleZip.exists() &&  idleZip.length() > 0 ){

						Log.d("stream_debug","存在zip下载");
						scheduleResourcesForPage(mainPageInfo,null);

					}else{
						//下载label对应的index zip包
						TaskRequest task = new TaskRequest();
						task.url = mainPageInfo.getLabel();
						task.path = AppStreamUtils.getIndexZipFilePath(appid);
						task.priority = 1;
						task.listener = new DownloadCallback() {
							@Override
							public void onDownloadFinish(String url, String path, String id, int status, int errCode) {
								// A failed index zip marks the main page failed and broadcasts it;
								// on success the task id is passed on as the stream file id.
								if(status == 2) {
									TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(errCode, 2));
									mainPageInfo.setState(2);
									sendPageInfoBroadcast(mainPageInfo);
								}
								else{//index zip下载成功

									scheduleResourcesForPage(mainPageInfo, id);

								}
							}
						};
						DownloadTaskManager.getInstance().scheduleTask(context, task);
					}
				}else{
					// 添加资源下载任务
					List<TaskRequest> taskRequestList = toDownloadTasks(mainPageInfo.getItems());
					if (!taskRequestList.isEmpty()) {
						TaskLogger.debug("AppStreamTaskManager#scheduleResourcesTasks");
						DownloadTaskManager.getInstance().scheduleTasks(context, taskRequestList);
					}
				}


			}
	}

	/**
	 * 将流应用的所有资源封装为下载任务
	 */
	public final synchronized void scheduleResourcesTasks(DownloadGroup downloadGroup) {
		// Synchronized with onResourceDownloaded. Skipped in pages zip mode, judged by
		// currentPage's base url, since the pages zip supplies the files.
		if(currentPage != null && !TextUtils.isEmpty(currentPage.getBaseUrl())) //页面zip包模式下不单独下载资源
			return;
		List<TaskRequest> taskRequestList = toDownloadTasks(downloadGroup.getAllFiles());

		if (!taskRequestList.isEmpty()) {
			TaskLogger.debug("AppStreamTaskManager#scheduleResourcesTasks");
			DownloadTaskManager.getInstance().scheduleTasks(context, taskRequestList);
		}
	}

	public final void scheduleResourcesForPage(DownloadItem pageInfo, String streamFileID) {
		if (BaseInfo.useStreamAppStatistic(context)) {
			TestUtil.PointTime pointTime = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
			if (pointTime != null) {
				pointTime.point(3);
			}
		}
		// extractAndCollectItems returns the items still unfinished; an empty list lets the page
		// be marked ready at once and the app be checked, with the page-zip flag set from the
		// page's base url.
		List<DownloadFile> unfinishedItems = pageInfo.extractAndCollectItems();
		if (unfinishedItems.size() == 0) {
			// 资源已全部下载，直接更新页面与应用状态
			if (handlePageReady(pageInfo)) {
				handleAppInfo(pageInfo.getGroup(), streamFileID, !TextUtils.isEmpty(pageInfo.getBaseUrl()), pageInfo);
			}
		} else {
			List<TaskRequest> taskRequestList = toDownloadTasks(unfinishedItems);
			if (!taskRequestList.isEmpty()) {
				TaskLogger.debug("AppStreamTaskManager#scheduleResourcesTasks");
				DownloadTaskManager.getInstance().scheduleTasks(context, taskRequestList);
			}
		}
		if (BaseInfo.useStreamAppStatistic(context)) {
			TestUtil.PointTime pointTime = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
			if (pointTime != null) {
				pointTime.point(4);
			}
		}
	}

		/**
		 * Each file gets its own callback, but the handler finds files by url, not by this
		 * reference.
		 */
		public final DownloadCallback createResourceCallback(final DownloadFile file) {
		return new DownloadCallback() {
			@Override
			public void onDownloadFinish(String url, String path, String fileName, int status, int errCode) {
				onResourceDownloaded(file, url, path, fileName, status, errCode);
			}
		};
	}

	/**
	 * 资源下载完成回调
	 */
	public final synchronized void onResourceDownloaded(final DownloadFile file, final String url, final String path, final String fileName, final int status, int errCode) {
		// 更新资源任务进度和状态
		final List<DownloadFile> downloadFileList = getResources();
		// Every file of currentApp with a matching url is updated; its page and then the app are
		// re-checked only when updateStatus reports a change. Nothing matches when no app is
		// current.
		for (final DownloadFile downloadFile : downloadFileList) {
			// 匹配任务
			if (downloadFile.getUrl().equals(url)) {
				// 更新下载状态
				if (downloadFile.updateStatus(status)) {
					// 更新Page下载状态
					final DownloadItem pageInfo = downloadFile.getOwner();
					if (handlePageReady(pageInfo)) {
						// 更新AppInfo下载状态
						handleAppInfo(pageInfo.getGroup(), fileName);
					}
				}
			}
		}
		//主页面的资源文件
		if (currentApp != null) {
			// The main page's files are checked again; here error codes are recorded and a
			// finished app also starts downloadPagesZip with one retry.
			final List<DownloadFile> itemFileList = currentApp.getMainFile().getItems();
			for (final DownloadFile downloadFile : itemFileList) {
				// 匹配任务
				if (downloadFile.getUrl().equals(url)) {
					if(errCode != 0) {
						TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(errCode, 3));
					}
					// 更新下载状态
					if (downloadFile.updateStatus(status)) {
						// 更新Page下载状态
						final DownloadItem pageInfo = downloadFile.getOwner();
						if (handlePageReady(pageInfo)) {
							// 更新AppInfo下载状态
							if(handleAppInfo(pageInfo.getGroup(), fileName)) {
								downloadPagesZip( pageInfo ,true); //自动下载www 压缩包
								if (BaseInfo.useStreamAppStatistic(context)) {
									TestUtil.PointTime pointTime = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
									if (pointTime != null) {
										pointTime.point(3);
										pointTime.point(4, 0L);
									}
								}

							}
						}
					}
				}
			}
		}
	}

	/**
	 * Broadcasts only when updateState(false) reports a change and returns that result, which
	 * callers use to decide whether to check the app.
	 */
	public final boolean handlePageReady(DownloadItem pageInfo) {
		if (pageInfo.updateState(false)) {
			sendPageInfoBroadcast(pageInfo);
			return true;
		}
		return false;
	}

	public final void createShortcut(Context context, String appid, String appname, Bitmap loadedImage, String classname, String extraKey, JSONObject extras) {
		// A shortcut with the same name already present is left alone.
		if (ShortCutUtil.hasShortcut(context, appname)) {
			Logger.i(TAG, "alread has shortcut.");
			return;
		}
		ShortCutUtil.createShortcutToDeskTop(context, appid, appname, loadedImage, classname, extras, true);
	}

	/**
	 * Checks the app against currentPage, so a finished app may still fetch that page's pages zip
	 * or idle zip.
	 */
	public final boolean handleAppInfo(DownloadGroup appInfo, String streamFileID) {
		return  handleAppInfo(appInfo ,streamFileID,false ,currentPage);
	}

	public final boolean handleAppInfo(DownloadGroup appInfo, String streamFileID , boolean pageZip ,DownloadItem pageInfo) {
		if (appInfo.updateState(false)) {
			refreshAppInfo(appInfo, streamFileID ,pageZip ,pageInfo);
			return true;
		}
		return false;
	}

	public final void refreshAppInfo(DownloadGroup appInfo, String streamFileID ) {
		refreshAppInfo(appInfo,streamFileID,false ,null);
	}

	/**
	 * Only states 1 and 2 broadcast, as type 5. On success a page with a base url fetches the
	 * pages zip, else one with a signature fetches the idle zip, else the directory is marked
	 * complete and an empty streamFileID becomes "complete". Example: refreshAppInfo(appInfo,
	 * "appstream") passes no page, so a finished app is marked complete and broadcast with id
	 * "appstream".
	 */
	public final void refreshAppInfo(DownloadGroup appInfo, String streamFileID ,boolean pageZip , DownloadItem pageInfo ) {
		final String appid = appInfo.getAppId();
		final String appName = appInfo.getAppName();
		String rootPath = AppidUtils.getWWWFilePathByAppid(appInfo.getAppId());


		if (appInfo.getState() == 1) {
			TaskLogger.debug("AppStreamTaskManager#refreshAppInfo : AppInfo download success : " + appInfo.getAppName());
			if (pageInfo != null && !TextUtils.isEmpty(pageInfo.getBaseUrl())){
				downloadPagesZip(pageInfo,true);
			} else if(pageInfo != null && TextUtils.isEmpty(pageInfo.getBaseUrl()) && !TextUtils.isEmpty(pageInfo.getSignature())  ){ //单zip包模式下载
				downloadIdleZip(pageInfo,true);
			}else{
				if (TextUtils.isEmpty(streamFileID)) {
					streamFileID = "complete";
				}

				StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(appInfo.getAppId()));
			}

			// 回调流应用页面相关信息
			AppStreamUtils.sendDownloadFinishBroadcast(context, appName, rootPath, appid, streamFileID, 5, 1);

		}
		else if (appInfo.getState() == 2) {
			TaskLogger.debug("AppStreamTaskManager#refreshAppInfo : AppInfo download fail : " + appInfo.getAppName());
			AppStreamUtils.sendDownloadFinishBroadcast(context, appName, rootPath, appid, streamFileID, 5, 2);
		}
	}

	/**
	 * Acts only on the page named pageId. A page in a final state is broadcast and returns true.
	 * Otherwise the page's priority is set to 1 and each linked page gets its own priority plus
	 * one (3 becomes 4).
	 */
	public final boolean refreshPageInfo(DownloadItem pageInfo, String pageId) {
		if (pageInfo.getName().equals(pageId)) {
			// 页面已下载完成或失败则直接广播
			if (sendPageInfoBroadcast(pageInfo)) {
				return true;
			}
			// 提升该页面及其关联页面的下载优先级
			setPagePriority(pageInfo, 1);
			for (DownloadItem linkedPage : pageInfo.getDependencies()) {
				setPagePriority(linkedPage, linkedPage.getPriority() + 1);
			}
		}
		return false;
	}
}
