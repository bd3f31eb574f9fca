/*
 * Describes one downloadable package of an app: the files it contains, the keys of the items it
 * depends on, and a state (0 unavailable, 1 ready, 2 failed) derived from those files' statuses.
 * It links to its DownloadGroup, which is used both to resolve dependency keys and to find the app
 * id for unzipping the index and pages archives into the app's www directory. After the index
 * unzip, the item refreshes its files from disk and returns the ones still missing.
 */
package app.download;

import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;

import app.download.util.ZipUtils2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

public class DownloadItem
{
	public List<DownloadFile> items;
	// 依赖的下载子项
	public List<String> dependencyIds;
	public String label;
	// 对应group的id
	public String appId;
	// 对应group的引用
	public DownloadGroup group;
	// 该子项的key
	public String key;
	// 处理状态
	// 0:不可用
	// 1:就绪
	// 2:失败
	public int state;
	public int priority;
	public String name;
	public String baseUrl;
	// 资源包存放位置
	public String filePath;
	// 签名信息
	public String signature;
	public int progress;
	//该资源是否已经就绪可以使用
	public boolean ready;

	public DownloadItem(String name, String path, String appId)
	{
		items = new ArrayList<DownloadFile>();
		dependencyIds = new ArrayList<String>();
		this.key = "";
		this.state = 0;
		this.priority = 1;
		this.progress = 0;
		this.ready = false;
		this.name = name;
		// The path is resolved per app id, the same way DownloadFile resolves its own path.
		this.filePath = AppidUtils.getFilePath(path, appId);
		this.appId = appId;
	}

	public String getAppId()
	{
		return appId;
	}
	
	public String getFilePath()
	{
		return filePath;
	}
	
	public String getKey()
	{
		return key;
	}
	
	public boolean isReady()
	{
		return ready;
	}
	
	public int getProgress()
	{
		return progress;
	}
	
	public int getState()
	{
		return state;
	}
	
	public int getPriority()
	{
		return priority;
	}
	
	public DownloadGroup getGroup()
	{
		return group;
	}
	
	public String getName()
	{
		return name;
	}
	
	public List<DownloadFile> getItems()
	{
		return items;
	}
	
	/**
	 * Resolves each dependency key against the group's items in dependencyIds order; an unknown
	 * key is skipped and a key shared by several items adds all of them. Without a group the list
	 * is empty.
	 */
	public List<DownloadItem> getDependencies()
	{
		List<DownloadItem> dependencies = new ArrayList<DownloadItem>();
		if(group == null){
			return dependencies;
		}
		List<DownloadItem> items = group.getFiles();
		for(String d: dependencyIds){
			for(DownloadItem i: items){
				if(i.getKey().equals(d)){
					dependencies.add(i);
				}
			}
		}
		return dependencies;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	public String getBaseUrl()
	{
		return baseUrl;
	}
	
	public String getSignature()
	{
		return signature;
	}
	
	/**
	 * Requires group to be set. Unzip failures are recorded as error info and printed, and the
	 * index zip is deleted in every case, so the same archive cannot be unzipped a second time.
	 */
	public List<DownloadFile> extractAndCollectItems(){
		List<DownloadFile> items = new ArrayList<DownloadFile>();		
		// 解压文件
		String filename = AppStreamUtils.getIndexZipFilePath(group.getAppId());
		File zipFile = new File(filename);
		try {
			ZipUtils2.unzip(zipFile,AppidUtils.getWWWFilePathByAppid(group.getAppId()) + "/");
		} catch (ZipException e) {
			TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(15, 2));
			e.printStackTrace();
		} catch (IOException e) {
			TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(10, 2));
			e.printStackTrace();
		} finally {
			zipFile.delete();
		}
		
		// Returns the files still missing after the unzip: each file is refreshed from disk and
		// those now at status 1 are left out.
		for (DownloadFile f: this.items) {
			f.refreshStatus();
			if(f.getStatus() == 1)
				continue;
			items.add(f);
		}
		return items;
	}
	
	public void extractPagesZip(){
		// Unlike the index zip, the pages zip is left on disk and errors are only printed.
		String filename = AppStreamUtils.getPagesZipFilePath(group.getAppId());
		//解压缩文件
		try {
			ZipUtils2.unzip(
				new File(filename),
				AppidUtils.getWWWFilePathByAppid(group.getAppId()) + "/");
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setKey(String key)
	{
		this.key = key;
	}
	
	public void setState(int state)
	{
		this.state = state;
	}
	
	public void setPriority(int priority)
	{
		this.priority = priority;
	}	
	
	public void setLabel(String label)
	{
		this.label = label;
	}
	
	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}
	
	public void setSignature(String sig)
	{
		this.signature = sig;
	}
	
	public void setGroup(DownloadGroup group)
	{
		this.group = group;		
	}
	
	public void setProgress(int progress)
	{
		this.progress = progress;
	}
	
	public void setReady(boolean ready)
	{
		this.ready = ready;
	}
	
	public void addDependencyId(final String id){
		dependencyIds.add(id);
	}
	
	public void addItem(final DownloadFile item){
		items.add(item);
	}
	
	/**
	 * An empty file list counts as ready and gives state 1. A file at 2 ends the scan as failed;
	 * any file at 0 keeps the old state, e.g. statuses [1,0,1] leave state as it was. Returns
	 * whether state changed.
	 */
	public boolean updateState(boolean forceUpdate){
		boolean ready = true;
		boolean failed = false;
		int oldState = this.state;
		if(forceUpdate){
			for(DownloadFile f: this.items){
				f.refreshStatus();
			}
		}
		for(DownloadFile f: this.items){
			if(f.getStatus() == 2){
				failed = true;
				ready = false;
				break;
			}
			else if(f.getStatus() == 0){
				ready = false;
			}
		}
		if(failed){
			this.state = 2;
		}
		else if(ready){
			this.state = 1;
		}
		if(oldState != this.state){
			return true;
		}
		else{
			return false;
		}
	}
}
