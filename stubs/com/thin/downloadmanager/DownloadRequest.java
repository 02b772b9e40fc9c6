// Stand-in for ThinDownloadManager's DownloadRequest (com.thin.downloadmanager): what to download, to where, and whom to tell.
package com.thin.downloadmanager;

import android.net.Uri;

import java.util.HashMap;

/**
 * A download of one URL to a file, queued with {@link ThinDownloadManager#add}.
 */
public class DownloadRequest {

	/** HIGH runs the download thread at a higher priority than NORMAL. */
	public enum Priority {
		NORMAL, HIGH
	}

	final Uri uri;
	final HashMap<String, String> customHeaders = new HashMap<String, String>();
	DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();
	Uri destinationUri;
	Priority priority = Priority.NORMAL;
	DownloadStatusListener listener;

	public DownloadRequest(Uri uri) {
		this.uri = uri;
	}

	/**
	 * A header sent with the HTTP request.
	 */
	public DownloadRequest addCustomHeader(String key, String value) {
		customHeaders.put(key, value);
		return this;
	}

	public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
		this.retryPolicy = retryPolicy;
		return this;
	}

	/**
	 * The file written; its path is the Uri's path.
	 */
	public DownloadRequest setDestinationURI(Uri destinationUri) {
		this.destinationUri = destinationUri;
		return this;
	}

	public DownloadRequest setPriority(Priority priority) {
		this.priority = priority;
		return this;
	}

	public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
		this.listener = listener;
		return this;
	}
}
