// Stand-in for ThinDownloadManager (com.thin.downloadmanager): downloads a URL to a file over HTTP on a background thread.
package com.thin.downloadmanager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts each added request on its own thread ({@link DownloadDispatcher}); the listener hears of
 * it on the main thread. {@link #release} stops them.
 */
public class ThinDownloadManager {

	private static final AtomicInteger sNextId = new AtomicInteger();

	private final List<DownloadDispatcher> mDispatchers = new ArrayList<DownloadDispatcher>();

	/**
	 * Starts the download and returns its id, which the listener's calls carry.
	 */
	public int add(DownloadRequest request) {
		int id = sNextId.incrementAndGet();
		DownloadDispatcher dispatcher = new DownloadDispatcher(id, request);
		mDispatchers.add(dispatcher);
		dispatcher.start();
		return id;
	}

	/**
	 * Stops the downloads still running: their threads end, their partial files are removed and
	 * their listeners hear nothing more.
	 */
	public void release() {
		for (DownloadDispatcher dispatcher : mDispatchers) {
			dispatcher.quit();
		}
		mDispatchers.clear();
	}
}
