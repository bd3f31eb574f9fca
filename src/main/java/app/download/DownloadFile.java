/*
 * Holds one resource URL, its local path resolved per app id, the owning DownloadItem and a status
 * that DownloadItem.updateState reads as 0 pending, 1 ready and 2 failed.
 */
package app.download;

import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

public class DownloadFile
{
	// 资源地址
	public String url;
	// 归属的子项
	public DownloadItem owner;
	// 资源就绪与否
	public int status;
	// 资源存放的本地路径
	public String filePath;

	public DownloadFile(String url, String filepath, String appId)
	{
		this.status = 0;
		this.url = url;
		this.filePath = AppidUtils.getFilePath(filepath, appId);
	}
	
	public String getFilePath()
	{
		return filePath;
	}
	
	public int getOwnerPriority(){
		return owner.getPriority();
	}
	
	public DownloadItem getOwner()
	{
		return owner;
	}
	
	public String getUrl()
	{
		return url;
	}
	
	public int getStatus()
	{
		return status;
	}

	/**
	 * Only ever raises status to 1 when the file exists; a missing file leaves the status as it
	 * was, so a 2 stays 2.
	 */
	public void refreshStatus(){
		if(StorageUtils.checkFileExist(filePath)){
			setStatus(1);
		}
	}
	
	public void setOwner(DownloadItem owner)
	{
		this.owner = owner;
	}
	
	/**
	 * Maps 2 to failed and any other value to 1, then reports whether that changed the status,
	 * e.g. status 0 and updateStatus(7) give 1 and true.
	 */
	public boolean updateStatus(int s){
		int oldStatus = this.status;
		if(s == 2){
			this.status = 2;
		}
		else{
			this.status = 1;
		}
		if(oldStatus != this.status){
			return true;
		}
		else{
			return false;
		}
	}
	
	public void setStatus(int status){
		this.status = status;
	}
}
