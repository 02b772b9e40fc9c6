/*
 * Drives the daily log section of an opened project screen under Robolectric. Construction,
 * security and meeting rows are seeded through helpers before the project opens, so the first load
 * finds them. Each test then acts on the section's views: the previous and next arrows, the date
 * field with its picker, and the list rows. It waits for queued work with TestData.idle before
 * checking the shown day, the arrow visibility, the list contents and the intents that rows start.
 * The avatar stored in setUp is read back from the intent a construction row starts.
 */
package builder.ui.daily;

import static builder.ui.daily.DailyData.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import builder.TestData;
import builder.bean.daily.Meeting;
import builder.ui.other.MeetingActivity;
import builder.ui.project.ProjectDetailActivity;

import cn.bmob.v3.datatype.BmobDate;

import com.lorrabex.bean.User;
import com.solsalio.kl.R;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The daily log of a project (page 0 of ProjectDetailActivity): the day, its rows from the cloud,
 * the day's moves and where a row leads.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyDynamicTest extends DailyData.OnProject {

	@Before
	public void setUp() {
		// Stores bob's avatar so that a construction row can pass it on; rowsOpenTheirEntries
		// expects the same text in the Avatar extra, so the two strings must stay equal.
		DailyData.avatar(context, bob, "http://file.bmob.cn/M00/01/bob.png");
	}

	/**
	 * Saves a meeting of this project timed now and returns what TestData.save returns, so a
	 * caller can read its objectId; such a meeting shows in the log's other list on day(0).
	 */
	private Meeting meeting(User user, String subject) {
		Meeting meeting = new Meeting();
		meeting.user = user;
		meeting.project = project;
		meeting.time = new BmobDate(new Date());
		meeting.subject = subject;
		return TestData.save(context, meeting);
	}

	@Test
	public void logShowsTheDayFromTheCloudAndStepsBetweenDays() {
		// All rows are written before openProject, so the log's first load already contains them.
		DailyData.construction(context, alice, project, day(0), "三号楼基础钢筋绑扎");
		DailyData.security(context, bob, project, day(0), "脚手架检查合格");
		meeting(bob, "监理例会");

		// Every later lookup is scoped to this section of the project screen.
		DailyDynamicLayout log = (DailyDynamicLayout) openProject().findViewById(R.id.layout_dynamic);
		TextView tv_date = (TextView) log.findViewById(R.id.tv_date);
		ListView construction = (ListView) log.findViewById(R.id.lv_construction);
		assertEquals(day(0), tv_date.getText().toString());
		// The log opens on day(0) with the next arrow gone, so no step can lead past that day.
		assertEquals(View.GONE, log.findViewById(R.id.iv_next_day).getVisibility());
		assertEquals(1, DailyData.adapter(construction).getCount());
		View row = DailyData.row(construction, 0);
		assertEquals("三号楼基础钢筋绑扎", text(row, R.id.tv_content));
		assertEquals("alice", text(row, R.id.tv_remark));
		row = DailyData.row((ListView) log.findViewById(R.id.lv_security), 0);
		assertEquals("脚手架检查合格", text(row, R.id.tv_content));
		assertEquals("bob", text(row, R.id.tv_remark));
		row = DailyData.row((ListView) log.findViewById(R.id.lv_other), 0);
		// A meeting is shown as a fixed action text rather than its subject, with its user as the
		// remark.
		assertEquals("添加了会议", text(row, R.id.tv_content));
		assertEquals("bob", text(row, R.id.tv_remark));
		// With rows present, the empty-state text must not be shown.
		assertFalse(DailyData.showsText(log, "暂无记录"));

		// The day before has no log: the empty view shows.
		log.findViewById(R.id.iv_prev_day).performClick();
		// Switching the day reloads in queued work; idle runs it before the checks.
		TestData.idle();
		assertEquals(day(-1), tv_date.getText().toString());
		assertEquals(View.VISIBLE, log.findViewById(R.id.iv_next_day).getVisibility());
		// The same ListView is read again, so its current adapter reflects the reload for day(-1).
		assertEquals(0, DailyData.adapter(construction).getCount());
		assertTrue(DailyData.showsText(log, "暂无记录"));

		// Stepping forward restores the first state: day(0), a hidden next arrow and one
		// construction row.
		log.findViewById(R.id.iv_next_day).performClick();
		TestData.idle();
		assertEquals(day(0), tv_date.getText().toString());
		assertEquals(View.GONE, log.findViewById(R.id.iv_next_day).getVisibility());
		assertEquals(1, DailyData.adapter(construction).getCount());
		assertFalse(DailyData.showsText(log, "暂无记录"));
	}

	@Test
	public void pickedDayIsNeverPastTodayAndKeepsTheNextArrowRight() {
		DailyData.construction(context, alice, project, day(-3), "土方开挖");
		ProjectDetailActivity activity = openProject();
		DailyDynamicLayout log = (DailyDynamicLayout) activity.findViewById(R.id.layout_dynamic);
		TextView tv_date = (TextView) log.findViewById(R.id.tv_date);
		View next = log.findViewById(R.id.iv_next_day);

		// Each pick starts with a tap on the date text, which opens the picker that
		// DailyData.pickDate answers.
		tv_date.performClick();
		DailyData.pickDate(activity, day(-3));
		assertEquals(day(-3), tv_date.getText().toString());
		assertEquals(View.VISIBLE, next.getVisibility());
		assertEquals("土方开挖", text(DailyData.row((ListView) log.findViewById(R.id.lv_construction), 0), R.id.tv_content));

		// A day after today is refused and the shown day stays.
		tv_date.performClick();
		// day(1) lies after day(0); the screen keeps day(-3) and shows its refusal message in the
		// window.
		DailyData.pickDate(activity, day(1));
		assertEquals(day(-3), tv_date.getText().toString());
		assertTrue(DailyData.showsText(activity.getWindow().getDecorView(), "该日期不可选择"));

		// Picking today hides the next arrow again, so no step leads past today.
		tv_date.performClick();
		DailyData.pickDate(activity, day(0));
		assertEquals(day(0), tv_date.getText().toString());
		assertEquals(View.GONE, next.getVisibility());
	}

	@Test
	public void rowsOpenTheirEntries() {
		DailyData.construction(context, bob, project, day(0), "模板安装");
		DailyData.security(context, bob, project, day(0), "临时用电检查");
		Meeting meeting = meeting(bob, "监理例会");
		ProjectDetailActivity activity = openProject();
		DailyDynamicLayout log = (DailyDynamicLayout) activity.findViewById(R.id.layout_dynamic);

		// getNextStartedActivity takes the next intent off the shadow's queue, so each check sees
		// the intent of the click just before it.
		DailyData.row((ListView) log.findViewById(R.id.lv_construction), 0).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConstructionActivity.class.getName(), intent.getComponent().getClassName());
		// A construction row carries the user, that user's avatar, the project and the shown day.
		assertEquals(bob.getObjectId(), intent.getStringExtra("UserId"));
		assertEquals("http://file.bmob.cn/M00/01/bob.png", intent.getStringExtra("Avatar"));
		assertEquals(project.getObjectId(), intent.getStringExtra("ProjectId"));
		assertEquals(day(0), intent.getStringExtra("Date"));

		DailyData.row((ListView) log.findViewById(R.id.lv_security), 0).performClick();
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SecurityActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(bob.getObjectId(), intent.getStringExtra("UserId"));

		DailyData.row((ListView) log.findViewById(R.id.lv_other), 0).performClick();
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MeetingActivity.class.getName(), intent.getComponent().getClassName());
		// A meeting row passes only the meeting's objectId, under ID.
		assertEquals(meeting.getObjectId(), intent.getStringExtra("ID"));
	}
}
