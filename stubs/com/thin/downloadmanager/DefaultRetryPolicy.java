// Stand-in for ThinDownloadManager's DefaultRetryPolicy (com.thin.downloadmanager): the timeout and the retries of a download.
package com.thin.downloadmanager;

public class DefaultRetryPolicy {

	/** Connect and read timeout of each try, in milliseconds. */
	static final int DEFAULT_TIMEOUT_MS = 5000;

	/** How many times a failed download is tried again. */
	static final int DEFAULT_MAX_RETRIES = 1;

	final int timeoutMs;
	final int maxRetries;

	public DefaultRetryPolicy() {
		timeoutMs = DEFAULT_TIMEOUT_MS;
		maxRetries = DEFAULT_MAX_RETRIES;
	}
}
