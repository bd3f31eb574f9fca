/*
 * Handles download broadcasts for one stream app, filtering by app id and then acting on the
 * "flag" extra. "Sitemap" resets the manager and then either refreshes the direct page or clears
 * the pending sitemap. "direct_page_progressed" rebroadcasts a finish event while no manifest is
 * installed and keeps the download going until the app is complete. "wap2app_src" checks
 * wap2app__rest.zip and unpacks it into the cache www directory, or shows a retry/exit dialog when
 * it failed. The dialogShowing field, shared with the dialog listeners, stops a second failure
 * dialog from opening while one is up.
 */
package app.streamdownload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import io.dcloud.common.DHInterface.IMgr.MgrType;
import io.dcloud.common.DHInterface.ISysEventListener.SysEventType;
import io.dcloud.common.adapter.util.InvokeExecutorHelper.AppStreamUtils;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.MessageHandler;
import io.dcloud.common.adapter.util.MessageHandler.IMessages;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DownloadReceiver extends BroadcastReceiver {
	final DownloadManager manager;
	/**
	 * Set once the failure dialog is shown and cleared when it is dismissed or a button is
	 * pressed; a further failed broadcast returns early while it is true.
	 */
	private boolean dialogShowing = false;

	public DownloadReceiver(DownloadManager manager) {
		this.manager = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		/**
		 * 只处理自己应用的离线资源下载事件
		 */
		try {
			String streamapp_id = intent.getStringExtra("appid");
			// A missing or empty appid extra passes through; only a different, non-empty id is
			// ignored, and any exception while reading or comparing the id also drops the
			// broadcast.
			if (!TextUtils.isEmpty(streamapp_id) && !manager.obtainAppId().equals(streamapp_id)) {
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}

		Bundle extras = intent.getExtras();
		String st_local_broadcast_flag = intent.getStringExtra("flag");
		String mResultPath = extras.getString(AppStreamUtils
				.getString("CONTRACT_INTENT_EXTRA_FILE"));
		if (mResultPath != null) {
			if (!mResultPath.contains(manager.appId)) {
				return;
			}
			if (!mResultPath.startsWith("file://")) {
				mResultPath = "file://" + mResultPath;
			}
		}
		int mType = extras.getInt(AppStreamUtils
				.getString("CONTRACT_INTENT_EXTRA_TYPE"));
		int mResultCode = extras.getInt(AppStreamUtils
				.getString("CONTRACT_INTENT_EXTRA_STATUS"));
		int SUCCESS = AppStreamUtils.getInt("CONTRACT_STATUS_SUCCESS");
		int FAIL = AppStreamUtils.getInt("CONTRACT_STATUS_FAIL");

		Logger.e("download_manager", "listenDownloadBroadcast MaskLayer status= "
				+ mResultCode + ";flag=" + st_local_broadcast_flag
				+ ";SUCCESS=" + SUCCESS);

		// compareTo equal to zero is an exact string match; flags other than the three handled
		// below only reach the log line above.
		if (st_local_broadcast_flag.compareTo("Sitemap") == 0) {
			manager.resetState();
			boolean updateDirectPageSuccess = extras
					.getBoolean("update");
			// A true "update" extra means the sitemap produced a new direct page, which is
			// reloaded; otherwise the pending flag is cleared and the window manager is notified
			// with this receiver.
			if (updateDirectPageSuccess) {
				manager.updateDirectPage(null);
			} else {
				manager.sitemapPending = false;
				manager.mgr.processEvent(MgrType.WindowMgr, 49, this);
			}
			return;
		} else if (st_local_broadcast_flag.compareTo("direct_page_progressed") == 0) {
			int progress = intent.getIntExtra("progress", 50);
			// Without manifest.json under the app path the app is not fully installed, so a
			// downloadfinish broadcast flagged StreamDownloadWap2appIndex is sent for this app id;
			// the progress value, 50 by default, is only logged.
			if (!new File(manager.getAppPath() + "manifest.json").exists()) {// 没有完整安装
				Logger.i("Direct_page", "direct_page_progressed download "
						+ manager.appId + " index.zip rest.zip progress="
						+ progress);
				Intent download_intent = new Intent();
				download_intent.setAction(context.getPackageName()
						+ ".streamdownload.downloadfinish");
				download_intent.putExtra("appid", manager.appId);
				download_intent.putExtra("flag",
						"StreamDownloadWap2appIndex");
				context.sendBroadcast(download_intent);
			}
			if (!BaseInfo.isWap2AppCompleted(manager.appId)) {
				Logger.d("Direct_page", "index.zip 启动下载 "
						+ manager.manifestBeParsed()
						+ ";STREAMAPP_KEY_WAP2APP_SRC=");
				manager.startDownload();
			}
		} else if (st_local_broadcast_flag
				.compareTo("wap2app_src") == 0) {
			Logger.d("Direct_page", "rest.zip 下载完毕 "
					+ manager.manifestBeParsed() + ";STREAMAPP_KEY_WAP2APP_SRC="
					);
			// A launch webview waiting on this download is checked or loaded before the zip is
			// inspected, whether the download succeeded or not.
			if (manager.launchWebviewPending) {
				manager.checkOrLoadlaunchWebview();
			}
			manager.restZipDownloading = false; // 下载wap2app__rest.zip下载完毕或者失败
			String wap2app_src_path = BaseInfo.sBaseFsAppsPath + "/"
					+ manager.appId + "/wap2app__rest.zip";
			File zip_file = new File(wap2app_src_path);
			try {
				// A non-success status, a missing file or a zero-length file each count as a
				// failed download.
				if (mResultCode != SUCCESS || !zip_file.exists()
						|| zip_file.length() == 0) {// 下载失败
					// The dialog needs an Activity that is not finishing; in any other context the
					// failure is dropped without a dialog.
					if (!(context instanceof Activity)) {
						return;
					}
					if (((Activity) context).isFinishing()) {
						return;
					}
					Logger.e("download_manager", "zipFile.length = " + zip_file.length());
					// No dialog is shown while one is already up, or once the app is marked
					// complete.
					if (dialogShowing || BaseInfo.isWap2AppCompleted(manager.appId)) {
						return;
					}
					AlertDialog dialog = new AlertDialog.Builder(context)
							.create();
					dialog.setTitle("提示");
					dialog.setCanceledOnTouchOutside(false);
					boolean isQihooApp = BaseInfo.isForQihooBrowser(context);
					dialog.setMessage(isQihooApp ? "连接服务器失败" : "资源下载失败");
					dialog.setOnDismissListener(new DialogDismissListener(this));
					DialogButtonListener buttonListener = new DialogButtonListener(
							this, dialog);
					dialog.setOnKeyListener(new DialogKeyListener(this, dialog));
					// Both buttons share one listener, which switches on the button: neutral
					// restarts the download, positive posts an exit message.
					dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "重试",
							buttonListener);
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, "退出",
							buttonListener);
					dialog.show();
					dialogShowing = true;
					return;
				}
				// 解压离线包
				String unzip_dir = BaseInfo.sCacheFsAppsPath + "/"
						+ manager.appId + "/www";
				// Every entry is validated before anything is extracted, so a zip with any entry
				// resolving outside unzip_dir is rejected whole and handled by the catch below.
				checkZipEntries(zip_file, unzip_dir);
				ZipUtils.upZipFile(zip_file, unzip_dir);
				AppStreamUtils.invoke("createCompletedFile", manager.appId);
				zip_file.delete();
				manager.onWebAppReady(manager);
				manager.smartUpdate();
				Logger.e("download_manager", "download wap2app successful");
				manager.callSysEventListener(SysEventType.onWebAppSrcUpZip, this);
				// After unpacking, this manager no longer listens for download broadcasts; a
				// failed unregister is only logged, so submitTypes5 still runs.
				try {
					manager.getActivity().unregisterReceiver(manager.downloadReceiver);
				} catch (Exception e) {
					Logger.e("WebApp", "e.getMessage()==" + e.getMessage());
				}
				manager.submitTypes5();
			} catch (Exception e) {
				e.printStackTrace();
				// A zip that fails its check or its unpacking is removed and the broadcast handled
				// again as a failed download, which offers the retry dialog.
				if (zip_file.delete()) {
					onReceive(context, intent);
				}
			}
		}
	}

	/**
	 * Resolves each entry name against the canonical destination and throws IOException for any
	 * entry whose canonical path is neither the destination nor beneath it. For example, "../x"
	 * under /cache/app/www resolves to /cache/app/x and is rejected. The zip is closed whether or
	 * not a check fails.
	 */
	private static void checkZipEntries(File zipFile, String destDir) throws IOException {
		File base = new File(destDir).getCanonicalFile();
		ZipFile zf = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(base, entry.getName()).getCanonicalFile();
				if (!target.equals(base)
						&& !target.getPath().startsWith(base.getPath() + File.separator)) {
					throw new IOException("Zip entry outside target directory: "
							+ entry.getName());
				}
			}
		} finally {
			zf.close();
		}
	}

	private class DialogDismissListener implements OnDismissListener {
		private final DownloadReceiver parent;

		public DialogDismissListener(DownloadReceiver parent) {
			this.parent = parent;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Runs however the dialog closes, so the next failed download can show a fresh dialog.
			parent.dialogShowing = false;
		}

	}

	private class DialogKeyListener implements OnKeyListener {
		private final DownloadReceiver parent;
		private final AlertDialog dialog;

		public DialogKeyListener(DownloadReceiver parent, AlertDialog dialog) {
			this.parent = parent;
			this.dialog = dialog;
		}

		@Override
		public boolean onKey(DialogInterface dialog2, int keyCode, KeyEvent event) {
			// Back dismisses the dialog and posts the same window-manager event as the exit
			// button; returning false still lets the key take its default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				dialog.dismiss();
				MessageHandler.sendMessage(new BackWindowMessage(this), null);
			}
			return false;
		}

		private class BackWindowMessage implements IMessages {
			private final DialogKeyListener parent;

			public BackWindowMessage(DialogKeyListener parent) {
				this.parent = parent;
			}

			@Override
			public void execute(Object pArgs) {
				parent.parent.manager.mgr.processEvent(MgrType.WindowMgr, 20,
						parent.parent.manager);
			}

		}
	}

	private class DialogButtonListener implements OnClickListener {
		private final DownloadReceiver parent;
		private final AlertDialog dialog;

		public DialogButtonListener(DownloadReceiver parent, AlertDialog dialog) {
			this.parent = parent;
			this.dialog = dialog;
		}

		@Override
		public void onClick(DialogInterface dialog2, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEUTRAL:
				parent.manager.startDownload();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			case DialogInterface.BUTTON_POSITIVE:
				MessageHandler.sendMessage(new ExitWindowMessage(this), null);
				break;
			default:
				break;
			}
			// Cleared here as well as in the dismiss listener, so the flag is false even before
			// dismiss is delivered.
			parent.dialogShowing = false;
			dialog.dismiss();
		}

		private class ExitWindowMessage implements IMessages {
			private final DialogButtonListener parent;

			public ExitWindowMessage(DialogButtonListener parent) {
				this.parent = parent;
			}

			@Override
			public void execute(Object pArgs) {
				parent.parent.manager.mgr.processEvent(MgrType.WindowMgr, 20,
						parent.parent.manager);
			}

		}
	}

}
