// Stand-in for ThinDownloadManager (com.thin.downloadmanager): downloads a URL to a file over HTTP on a background thread.
package com.thin.downloadmanager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts each added request on its own thread ({@link DownloadDispatcher}); the listener hears of
 * it on the main thread.
 */
public class ThinDownloadManager {

	private static final AtomicInteger sNextId = new AtomicInteger();

	/**
	 * Starts the download and returns its id, which the listener's calls carry.
	 */
	public int add(DownloadRequest request) {
		int id = sNextId.incrementAndGet();
		new DownloadDispatcher(id, request).start();
		return id;
	}
}
