/*
 * Tests a project's process page and its add/view screen under Robolectric, using the context,
 * project and user bob inherited from DailyData.OnProject. The process helper saves entries
 * straight to storage, and the tests then open the project on the process tab and read the list,
 * its thumbnails, the date filter and ProcessAddActivity. TestData.idle is called before each
 * check that depends on queued work, such as loading pictures, uploading or saving, because those
 * results only appear after it runs.
 */
package builder.ui.process;

import static builder.ui.daily.DailyData.day;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import builder.TestData;
import builder.bean.process.Process;
import builder.ui.base.ImagePagerActivity;
import builder.ui.daily.DailyData;
import builder.ui.order.Screens;
import builder.ui.project.ProjectDetailActivity;
import builder.view.PictureLayout;

import buider.bean.project.Files;

import cn.bmob.v3.datatype.BmobRelation;

import com.lorrabex.bean.User;
import com.solsalio.kl.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The project's process (page 3 of ProjectDetailActivity, ProcessAddActivity): the entries, an
 * entry added with a picture, and one viewed.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessTest extends DailyData.OnProject {
	/** Opens the project on its process page. */
	private ProjectDetailActivity openProcess() {
		return openProject(R.id.tv_process);
	}

	/** The process page's view (the daily page holds the same date ids). */
	private static View page(ProjectDetailActivity activity) {
		return page(activity, ProcessFragment.class);
	}

	/**
	 * Searches only inside the process page's view, so a list with the same id elsewhere in the
	 * pager is not picked up.
	 */
	private static ListView list(ProjectDetailActivity activity) {
		return (ListView) page(activity).findViewById(R.id.lv_process);
	}

	/**
	 * Every entry gets the same temperatures (8 and 15.5) and climates, so tests vary only content
	 * and attachments; the entry belongs to the given user and the inherited project and is
	 * returned as TestData.save gives it back.
	 */
	private Process process(User user, String content, Files... files) {
		Process p = new Process();
		p.content = content;
		p.lowTemperature = 8f;
		p.highTemperature = 15.5f;
		p.amClimate = "晴";
		p.pmClimate = "多云";
		p.user = user;
		p.project = project;
		// With no files the attachment relation stays unset rather than becoming an empty
		// relation.
		if (files.length > 0) {
			p.attachment = new BmobRelation();
			for (Files f : files) {
				p.attachment.add(f);
			}
		}
		return TestData.save(context, p);
	}

	@Test
	public void entriesComeNewestFirstByPagesAndByDay() {
		for (int i = 1; i <= 6; i++) {
			process(bob, "历程" + i);
		}
		Files photo = DailyData.picture(context, bob, "http://localhost/M00/02/roof.jpg");
		Files drawing = DailyData.picture(context, bob, "http://localhost/M00/02/plan.pdf");
		process(bob, "历程7", photo, drawing);
		ProjectDetailActivity activity = openProcess();
		ListView list = list(activity);

		// Seven entries exist but the first page shows six, newest first, so 历程7 leads and 历程1
		// waits for the next page.
		assertEquals(6, DailyData.adapter(list).getCount());
		View row = DailyData.row(list, 0);
		assertEquals("历程7", text(row, R.id.tv_content));
		assertEquals("bob", text(row, R.id.tv_name));
		// Thumbnails are filled only after queued work runs, so the grid is read after idling.
		TestData.idle();
		GridView thumbnails = (GridView) row.findViewById(R.id.gridview);
		// Of the jpg and the pdf attached, only the jpg appears in the grid, and the pager below
		// receives only its URL.
		assertEquals(1, thumbnails.getAdapter().getCount());
		DailyData.item(thumbnails, 0).findViewById(R.id.album_image).performClick();
		Intent pager = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
		assertArrayEquals(new String[] { "http://localhost/M00/02/roof.jpg" }, pager.getStringArrayExtra("image_urls"));
		// A row reused before the pictures of the entry it showed came keeps those of its new entry.
		View reused = DailyData.adapter(list).getView(5, null, list);
		// The row built for position 5 is rebound to position 0 (历程7); after idling its grid must
		// hold entry 0's single picture.
		DailyData.adapter(list).getView(0, reused, list);
		TestData.idle();
		assertEquals(1, ((GridView) reused.findViewById(R.id.gridview)).getAdapter().getCount());

		// Loading more appends the seventh and oldest entry, 历程1, at index 6.
		DailyData.loadMore(list);
		assertEquals(7, DailyData.adapter(list).getCount());
		assertEquals("历程1", text(DailyData.row(list, 6), R.id.tv_content));

		// One day only: yesterday has none, a day after today is refused, today has them all.
		View page = page(activity);
		TextView tv_date = (TextView) page.findViewById(R.id.tv_date);
		page.findViewById(R.id.rl_date).performClick();
		DailyData.pickDate(activity, day(-1));
		assertEquals(day(-1), tv_date.getText().toString());
		// Every entry was saved today, so picking yesterday empties the list.
		assertEquals(0, DailyData.adapter(list).getCount());
		page.findViewById(R.id.rl_date).performClick();
		DailyData.pickDate(activity, day(1));
		// A future day is refused: the date text keeps yesterday and a message appears instead.
		assertEquals(day(-1), tv_date.getText().toString());
		assertTrue(DailyData.showsText(activity.getWindow().getDecorView(), "该日期不可选择"));
		page.findViewById(R.id.rl_date).performClick();
		DailyData.pickDate(activity, day(0));
		// Going back to today shows six again, one page, not the seven loaded before.
		assertEquals(6, DailyData.adapter(list).getCount());
	}

	@Test
	public void managerAddsAnEntryWithAPicture() throws Exception {
		// The acting user here is alice, which is the name the new row shows.
		ProjectDetailActivity project = openProcess();
		project.findViewById(R.id.ibtn_add).performClick();
		ProcessAddActivity add = start(project, ProcessAddActivity.class);
		// A new entry's date defaults to today.
		assertEquals(day(0), text(add, R.id.et_date));

		((EditText) add.findViewById(R.id.et_low_temperature)).setText("8");
		((EditText) add.findViewById(R.id.et_high_temperature)).setText("15.5");
		((EditText) add.findViewById(R.id.et_am_climate)).setText("晴");
		((EditText) add.findViewById(R.id.et_pm_climate)).setText("多云");
		((EditText) add.findViewById(R.id.et_content)).setText("主体结构封顶");
		DailyData.takePhoto(add, (PictureLayout) add.findViewById(R.id.layout_picture));
		add.findViewById(R.id.ibtn_confirm).performClick();
		// Idling lets the photo upload and the save finish before the checks.
		TestData.idle();

		assertFalse(DailyData.uploading());
		assertEquals("恭喜! 项目历程保存成功", DailyData.alert().getTitleText());
		List<Process> rows = Screens.all(new Screens.Rows<Process>() {
		}, null);
		assertEquals(1, rows.size());
		Process saved = rows.get(0);
		assertEquals("主体结构封顶", saved.content);
		// A delta of 0 requires the stored floats to match exactly.
		assertEquals(8f, saved.lowTemperature, 0f);
		assertEquals(15.5f, saved.highTemperature, 0f);
		assertEquals("多云", saved.pmClimate);
		assertEquals(1, DailyData.attachment(context, saved).size());

		// The process page behind the add screen already lists the new entry.
		ListView list = list(project);
		assertEquals(1, DailyData.adapter(list).getCount());
		assertEquals("alice", text(DailyData.row(list, 0), R.id.tv_name));
		// Confirming the success alert is what finishes the add screen.
		DailyData.confirm();
		assertTrue(add.isFinishing());
	}

	@Test
	public void anEntryOpensReadOnly() {
		Files photo = DailyData.picture(context, bob, "http://localhost/M00/02/roof.jpg");
		process(bob, "屋面防水施工", photo);
		ProjectDetailActivity project = openProcess();
		// Tapping a row opens the same ProcessAddActivity, but in view mode.
		DailyData.row(list(project), 0).performClick();
		ProcessAddActivity view = start(project, ProcessAddActivity.class);

		assertEquals(day(0), text(view, R.id.et_date));
		// The stored float 8f comes back as "8.0".
		assertEquals("8.0", text(view, R.id.et_low_temperature));
		assertEquals("15.5", text(view, R.id.et_high_temperature));
		assertEquals("屋面防水施工", text(view, R.id.et_content));
		// Read-only shows as a hidden confirm button and a content field that cannot take focus.
		assertEquals(View.GONE, view.findViewById(R.id.ibtn_confirm).getVisibility());
		assertFalse(view.findViewById(R.id.et_content).isFocusable());
		PictureLayout pictures = (PictureLayout) view.findViewById(R.id.layout_picture);
		assertEquals(View.VISIBLE, pictures.getVisibility());
		// The picture list is filled from the entry's attachment.
		assertEquals(1, pictures.getPictures().size());
		assertEquals("http://localhost/M00/02/roof.jpg", pictures.getPictures().get(0));
	}
}
