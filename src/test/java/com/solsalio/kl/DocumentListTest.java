/*
 * Robolectric tests of DocumentListActivity. setUp starts an HttpServer on a free local port whose
 * "/files/" handler records each path, can hold answers behind a latch, returns 404 for
 * "missing.pdf" and otherwise a body built from the path. Document rows are inserted through
 * BmobServer with urls on that server, so a tap on a row downloads from it into external storage
 * and the app opens the file with ACTION_VIEW. Downloads finish on server threads, so
 * awaitOpenedOrToast polls the main looper until an activity starts or a given toast shows. The
 * tests cover icons by file type, one download at a time, and a failed download that leaves no
 * file.
 */
package com.solsalio.kl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import builder.TestData;
import builder.ui.main.MainActivity;

import buider.bean.project.DocumentCategory;

import cn.bmob.v3.server.BmobServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A category's documents: each is downloaded from the file server that this test starts on this
 * machine, then opened.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentListTest {
	private Application app;
	private HttpServer server;
	/**
	 * URL prefix of the file server, built once its port is known.
	 */
	private String base;
	/** The paths the file server was asked for. */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** While set, the file server holds every answer until it is counted down. */
	private volatile CountDownLatch gate;
	/**
	 * The category that setUp fills with four documents.
	 */
	private DocumentCategory rules;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// Marked mounted so the download can be written to external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered on the shadow map so lookups by extension give the types the opened intent is
		// checked against.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("docx",
				"application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		// Port 0 lets the system choose a free port; it is read back to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				// Recorded before any wait, so a held request already shows in requests.
				requests.add(path);
				try {
					// Read once into a local, so the null check and the await use the same latch.
					CountDownLatch wait = gate;
					if (wait != null) {
						// The wait is bounded by 10 seconds, so an answer held by a latch that is
						// never counted down still ends.
						wait.await(10, TimeUnit.SECONDS);
					}
				} catch (InterruptedException e) {
					// Restores the interrupt flag; the request is still answered.
					Thread.currentThread().interrupt();
				}
				if (path.endsWith("missing.pdf")) {
					// A length of -1 sends the 404 with no body.
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				byte[] body = content(path);
				// The length is the byte count of the UTF-8 body, not its character count.
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		// A cached pool, so one held answer does not stop others from being handled.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";

		TestData.signIn(app, "孙工");
		rules = category("规范标准");
		DocumentCategory minutes = category("会议纪要");
		// Four rules documents, PDF, Word, JPEG and a name with no extension, and one in another
		// category that must not appear in this list.
		document(rules, "监理规范.pdf", "spec.pdf");
		document(rules, "旁站记录.docx", "site.docx");
		document(rules, "现场照片.jpg", "photo.jpg");
		document(rules, "说明", "readme");
		document(minutes, "例会纪要.txt", "minutes.txt");
	}

	@After
	public void tearDown() {
		// Stops at once without waiting for open exchanges.
		server.stop(0);
	}

	private static byte[] content(String path) {
		// The body is a fixed prefix plus the path, for example for "/files/spec.pdf", so a saved
		// file can be compared byte by byte with what was served.
		return ("文件内容 " + path).getBytes(StandardCharsets.UTF_8);
	}

	private DocumentCategory category(String name) {
		DocumentCategory category = new DocumentCategory();
		category.name = name;
		return TestData.save(app, category);
	}

	/** A document row of a category, as the office uploads it: name, url, docCategory. */
	private void document(DocumentCategory category, String name, String file) {
		try {
			JSONObject row = new JSONObject();
			row.put("name", name);
			row.put("url", base + file);
			// Links the row to its category by objectId, the field the list is opened with.
			row.put("docCategory", BmobServer.pointer("DocumentCategory", category.getObjectId()));
			BmobServer.insert("Document", row);
		} catch (Exception e) {
			// Turns checked exceptions into an unchecked one so setUp and tests can call this
			// directly.
			throw new IllegalStateException(e);
		}
	}

	/** The list of the category as home opens it. */
	private DocumentListActivity open(DocumentCategory category) {
		Intent intent = new Intent(app, DocumentListActivity.class);
		intent.putExtra("CategoryId", category.getObjectId());
		DocumentListActivity documents = Robolectric.buildActivity(DocumentListActivity.class, intent).setup().get();
		TestData.idle();
		return documents;
	}

	private static View row(DocumentListActivity documents, int position) {
		ListView list = (ListView) documents.findViewById(R.id.listview);
		return list.getAdapter().getView(position, null, list);
	}

	private static int icon(View row) {
		// Reads the resource id the row's icon drawable was created from.
		return shadowOf(((ImageView) row.findViewById(R.id.iv_type)).getDrawable()).getCreatedFromResId();
	}

	/** Runs the main looper until the download answered: an activity was started or a toast said so. */
	private Intent awaitOpenedOrToast(String toast) throws InterruptedException {
		// Polls every 20 ms for up to 15 seconds, running the main looper each time so the
		// download's result can be handled; returns the started intent, or null once the given
		// toast shows, and fails the test at the deadline.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			TestData.idle();
			Intent opened = shadowOf(app).getNextStartedActivity();
			if (opened != null) {
				return opened;
			}
			if (toast.equals(ShadowToast.getTextOfLatestToast())) {
				return null;
			}
			Thread.sleep(20);
		}
		fail("the download did not finish");
		return null;
	}

	private static File downloaded(String name) {
		// Where a downloaded file is expected: a fixed folder under external storage, named after
		// the document.
		return new File(Environment.getExternalStorageDirectory(), "mb/builder/file/" + name);
	}

	@Test
	public void homesCategoryListsItsDocumentsAndATapDownloadsAndOpensOne() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestData.idle();
		ListView categories = (ListView) main.findViewById(R.id.lv_category);
		assertEquals("规范标准", ((TextView) categories.getAdapter().getView(0, null, categories)).getText().toString());
		categories.performItemClick(null, 0, 0);
		Intent intent = shadowOf(app).getNextStartedActivity();
		DocumentListActivity documents = Robolectric.buildActivity(DocumentListActivity.class, intent).setup().get();
		TestData.idle();

		ListView list = (ListView) documents.findViewById(R.id.listview);
		// Four rows: the rules documents only.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("监理规范.pdf", ((TextView) row(documents, 0).findViewById(R.id.tv_name)).getText().toString());
		assertEquals(R.drawable.ic_pdf, icon(row(documents, 0)));
		assertEquals(R.drawable.ic_doc, icon(row(documents, 1)));
		assertEquals(R.drawable.ic_jpg, icon(row(documents, 2)));
		// A name with no extension gets the generic icon.
		assertEquals(R.drawable.ic_other, icon(row(documents, 3)));

		row(documents, 0).performClick();
		// The failure toast is the stop text, so a failed download returns null and the next line
		// fails.
		Intent opened = awaitOpenedOrToast("文件加载失败");

		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("application/pdf", opened.getType());
		assertEquals(downloaded("监理规范.pdf").getAbsolutePath(), opened.getData().getPath());
		// The saved file must hold exactly the bytes the server sent for that path.
		assertArrayEquals(content("/files/spec.pdf"), Files.readAllBytes(downloaded("监理规范.pdf").toPath()));
		assertEquals("文件预读完成", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSecondTapWaitsUntilTheFirstDownloadIsDone() throws Exception {
		DocumentListActivity documents = open(rules);
		// Set before the taps, so the first download is held on the server.
		gate = new CountDownLatch(1);

		row(documents, 0).performClick();
		// A second tap while the first is held is refused with a toast.
		row(documents, 1).performClick();
		assertEquals("有文件正在加载中...", ShadowToast.getTextOfLatestToast());
		gate.countDown();
		Intent first = awaitOpenedOrToast("文件加载失败");
		assertEquals(downloaded("监理规范.pdf").getAbsolutePath(), first.getData().getPath());
		// One request only: the refused tap was not queued.
		assertEquals(Arrays.asList("/files/spec.pdf"), requests);

		row(documents, 1).performClick();
		Intent second = awaitOpenedOrToast("文件加载失败");
		assertEquals(downloaded("旁站记录.docx").getAbsolutePath(), second.getData().getPath());
		assertEquals(Arrays.asList("/files/spec.pdf", "/files/site.docx"), requests);
	}

	@Test
	public void aFileTheServerDoesNotHaveIsReportedAndNothingOpens() throws Exception {
		// Added before open so the list shows it; the test relies on it being row 4, after setUp's
		// four.
		document(rules, "缺失文件.pdf", "missing.pdf");
		DocumentListActivity documents = open(rules);

		row(documents, 4).performClick();
		assertNull(awaitOpenedOrToast("文件加载失败"));
		assertTrue(requests.contains("/files/missing.pdf"));
		// A 404 must leave no file behind.
		assertFalse(downloaded("缺失文件.pdf").exists());

		// After a failed download another tap still downloads and opens.
		row(documents, 0).performClick();
		Intent opened = awaitOpenedOrToast("文件加载失败");
		assertEquals(downloaded("监理规范.pdf").getAbsolutePath(), opened.getData().getPath());
	}
}
