// Stand-in for ThinDownloadManager's worker (com.thin.downloadmanager): the HTTP download of one request.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Fetches the request's URL with HttpURLConnection and writes the body to the destination file.
 * A failed try removes the partial file and is tried again as the retry policy allows. Complete,
 * failed and progress calls are posted to the main thread.
 */
class DownloadDispatcher extends Thread {

	private static final int BUFFER_SIZE = 8192;

	private final int mId;
	private final DownloadRequest mRequest;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mQuit;

	DownloadDispatcher(int id, DownloadRequest request) {
		mId = id;
		mRequest = request;
		setPriority(request.priority == DownloadRequest.Priority.HIGH
				? Thread.MAX_PRIORITY : Thread.NORM_PRIORITY);
	}

	@Override
	public void run() {
		File file = new File(mRequest.destinationUri.getPath());
		for (int attempt = 0;; attempt++) {
			try {
				download(file);
				deliver(new Runnable() {
					@Override
					public void run() {
						mRequest.listener.onDownloadComplete(mId);
					}
				});
				return;
			} catch (IOException e) {
				file.delete();
				if (mQuit) {
					return;
				}
				if (attempt >= mRequest.retryPolicy.maxRetries) {
					final int code = e instanceof HttpStatusException
							? ((HttpStatusException) e).status : -1;
					final String message = String.valueOf(e.getMessage());
					deliver(new Runnable() {
						@Override
						public void run() {
							mRequest.listener.onDownloadFailed(mId, code, message);
						}
					});
					return;
				}
			}
		}
	}

	private void download(File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(
				mRequest.uri.toString()).openConnection();
		try {
			connection.setConnectTimeout(mRequest.retryPolicy.timeoutMs);
			connection.setReadTimeout(mRequest.retryPolicy.timeoutMs);
			for (Map.Entry<String, String> header : mRequest.customHeaders.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			int status = connection.getResponseCode();
			if (status / 100 != 2) {
				throw new HttpStatusException(status, "HTTP " + status + " "
						+ connection.getResponseMessage());
			}
			final long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				long downloaded = 0;
				int lastProgress = -1;
				int count;
				while (!mQuit && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					downloaded += count;
					final int progress = total > 0 ? (int) (downloaded * 100 / total) : 0;
					// With a known length only a new percentage is posted.
					if (progress != lastProgress || total <= 0) {
						lastProgress = progress;
						final long done = downloaded;
						deliver(new Runnable() {
							@Override
							public void run() {
								mRequest.listener.onProgress(mId, total, done, progress);
							}
						});
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (mQuit) {
				throw new IOException("released");
			}
		} finally {
			connection.disconnect();
		}
	}

	/** Ends this download (see ThinDownloadManager.release). */
	void quit() {
		mQuit = true;
		interrupt();
	}

	/** Posts a listener call to the main thread; it is dropped once the download has quit. */
	private void deliver(final Runnable call) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mQuit) {
					call.run();
				}
			}
		});
	}

	/**
	 * A response whose status is not 2xx.
	 */
	private static class HttpStatusException extends IOException {
		final int status;

		HttpStatusException(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
