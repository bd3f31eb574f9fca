/*
 * Holds flags and an error message describing a download's outcome; reset() restores all four.
 */
package app.streamdownload;

public class DownloadState { 

	public boolean finished = false;

	public String errorMessage;

	public boolean cancelled = false;

	public boolean failed = false;

	public void reset() {
		finished = false;
		errorMessage = null;
		cancelled = false;
		failed = false;
	}

}
