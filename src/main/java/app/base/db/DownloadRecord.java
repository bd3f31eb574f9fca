/*
 * Plain row holder that DownloadRecordStore fills in getRecord and reads in insertRecord.
 */
package app.base.db;

/**
 * A partial download: its ".download" path, the bytes written so far and the total size.
 */
public class DownloadRecord {
    /**
     * The row's primary key, so inserting a second record with the same path replaces the first
     * row.
     */
    private String path;
    private int downloadedSize;
    private int totalSize;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(int downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }
}
