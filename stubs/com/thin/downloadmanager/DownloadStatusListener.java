// Stand-in for ThinDownloadManager's listener (com.thin.downloadmanager): told on the main thread how a download goes.
package com.thin.downloadmanager;

public interface DownloadStatusListener {

	void onDownloadComplete(int id);

	/**
	 * errorCode is the HTTP status of a refused request, or -1 when the connection or the file
	 * failed; errorMessage says which.
	 */
	void onDownloadFailed(int id, int errorCode, String errorMessage);

	/**
	 * totalBytes is -1 when the server sends no length; progress is then 0.
	 */
	void onProgress(int id, long totalBytes, long downloadedBytes, int progress);
}
