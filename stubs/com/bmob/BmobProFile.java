// Stand-in for the Bmob file SDK's BmobProFile: keeps uploads in a local folder served over http on this machine.
package com.bmob;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bmob.btp.callback.UploadBatchListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.bmob.v3.datatype.BmobFile;

/**
 * Uploaded files are copied into one folder under java.io.tmpdir and served by a small http
 * server on 127.0.0.1 (started on the first upload, on a free port). The urls name the host of
 * the system property "bmob.file.host" (default 127.0.0.1). Nothing leaves the machine.
 */
public class BmobProFile {
	private static final int ERROR_UPLOAD = 9015;

	private static File sStorage;
	private static HttpServer sServer;

	private BmobProFile() {
	}

	public static BmobProFile getInstance(Context context) {
		return new BmobProFile();
	}

	/** Stores each local file; answers onProgress per file, then onSuccess(true, ...), on the main looper. */
	public void uploadBatch(final String[] paths, final UploadBatchListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				int total = paths.length;
				String[] names = new String[total];
				String[] urls = new String[total];
				BmobFile[] files = new BmobFile[total];
				for (int i = 0; i < total; i++) {
					File source = new File(paths[i]);
					try {
						String base = start();
						String ext = source.getName().contains(".")
								? source.getName().substring(source.getName().lastIndexOf('.')) : "";
						String stored = UUID.randomUUID().toString().replace("-", "") + ext;
						Files.copy(source.toPath(), new File(sStorage, stored).toPath(),
								StandardCopyOption.REPLACE_EXISTING);
						names[i] = source.getName();
						urls[i] = base + stored;
						files[i] = new BmobFile(names[i], urls[i]);
					} catch (IOException e) {
						listener.onError(ERROR_UPLOAD, "upload of " + paths[i] + " failed: " + e.getMessage());
						return;
					}
					listener.onProgress(i + 1, 100, total, (i + 1) * 100 / total);
				}
				listener.onSuccess(true, names, urls, files);
			}
		});
	}

	/** Starts the storage and its http server once; returns the url prefix of stored files. */
	private static synchronized String start() throws IOException {
		if (sServer == null) {
			sStorage = Files.createTempDirectory("bmob-files").toFile();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					File file = new File(sStorage, new File(exchange.getRequestURI().getPath()).getName());
					if (!file.isFile()) {
						exchange.sendResponseHeaders(404, -1);
						exchange.close();
						return;
					}
					String type = URLConnection.guessContentTypeFromName(file.getName());
					exchange.getResponseHeaders().set("Content-Type",
							type == null ? "application/octet-stream" : type);
					exchange.sendResponseHeaders(200, file.length());
					OutputStream out = exchange.getResponseBody();
					Files.copy(file.toPath(), out);
					out.close();
				}
			});
			server.start();
			sServer = server;
		}
		return "http://" + System.getProperty("bmob.file.host", "127.0.0.1") + ":"
				+ sServer.getAddress().getPort() + "/";
	}
}
