/*
 * Tests a project's detail screen under Robolectric: switching its four pages, what the add button
 * opens on each page, and who sees that button. setUp creates four users with ProjectData.user,
 * and open signs one of them in, then builds the activity with the ProjectId and ProjectName
 * extras. On pages 0 and 1 add shows a popup menu whose entry starts the screen; on pages 2 and 3
 * add starts the screen directly. Each started Intent is taken from the shadow application's
 * queue, so checks read them in the order the taps made them.
 */
package builder.ui.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import builder.TestData;
import builder.ui.daily.ConstructionActivity;
import builder.ui.order.SafetyNoticeActivity;
import builder.ui.other.MaterialActivity;
import builder.ui.process.ProcessAddActivity;
import builder.ui.report.ImportantReportActivity;
import builder.utils.DateUtils;

import buider.bean.project.Project;

import com.lorrabex.bean.User;
import com.solsalio.kl.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A project's screen: its four pages and the add button, which opens what the page offers.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectDetailTest {
	private Application app;
	/**
	 * boss is manager and clerk documenter of the test project, engineer is its one engineer, and
	 * outsider has no role in it.
	 */
	private User boss, clerk, engineer, outsider;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		clerk = ProjectData.user(app, "钱文", "13900000002", null, null, "内业员");
		engineer = ProjectData.user(app, "孙工", "13900000003", null, null, "监理工程师");
		outsider = ProjectData.user(app, "李四", "13900000004", null, null, "监理员");
		// ProjectData.user leaves the last user signed in, so boss is the current user once setUp
		// ends.
		boss = ProjectData.user(app, "赵总", "13900000001", null, null, "总监");
	}

	/** Opens the project as its row in the project tab does, signed in as the given user. */
	private ProjectDetailActivity open(Project project, User as) {
		// Signs in before the activity is built so that the screen sees this user; the button
		// visibility test relies on it.
		TestData.signIn(app, as.getUsername());
		Intent intent = new Intent(app, ProjectDetailActivity.class);
		intent.putExtra("ProjectId", project.getObjectId());
		intent.putExtra("ProjectName", project.name);
		// setup() runs the activity through create, start and resume, and idling lets queued
		// loading finish.
		ProjectDetailActivity detail = Robolectric.buildActivity(ProjectDetailActivity.class, intent).setup().get();
		TestData.idle();
		return detail;
	}

	/** Taps add and then the given entry of the menu that pops up. */
	private Intent addFromMenu(ProjectDetailActivity detail, int entry) {
		detail.findViewById(R.id.ibtn_add).performClick();
		// The menu must be showing after add and closed once an entry is tapped.
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(entry).performClick();
		assertFalse(menu.isShowing());
		// getNextStartedActivity hands back and removes the oldest unread Intent, here the one
		// this tap started.
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * For pages whose add starts a screen without a menu.
	 */
	private Intent add(ProjectDetailActivity detail) {
		detail.findViewById(R.id.ibtn_add).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * The current text colour of a tab, used to tell which tab is highlighted blue.
	 */
	private static int colour(ProjectDetailActivity detail, int tab) {
		return ((TextView) detail.findViewById(tab)).getCurrentTextColor();
	}

	@Test
	public void thePagesSwitchAndAddOpensWhatEachPageOffers() {
		Project project = ProjectData.project(app, "滨江花园", "浙江", "杭州", boss, clerk, engineer);
		ProjectDetailActivity detail = open(project, boss);
		ViewPager pages = (ViewPager) detail.findViewById(R.id.vp_content);
		int blue = app.getResources().getColor(R.color.blue);
		assertEquals("滨江花园", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ibtn_add).getVisibility());

		Intent construction = addFromMenu(detail, R.id.menu_construction);
		assertEquals(ConstructionActivity.class.getName(), construction.getComponent().getClassName());
		assertEquals(project.getObjectId(), construction.getStringExtra("ProjectId"));
		assertEquals("滨江花园", construction.getStringExtra("ProjectName"));
		// The construction screen gets today's date and the signed-in boss's id as extras.
		assertEquals(DateUtils.getDateOfToday(), construction.getStringExtra("Date"));
		assertEquals(boss.getObjectId(), construction.getStringExtra("UserId"));
		Intent material = addFromMenu(detail, R.id.menu_material);
		assertEquals(MaterialActivity.class.getName(), material.getComponent().getClassName());
		assertEquals(project.getObjectId(), material.getStringExtra("ProjectId"));

		// The work order tab moves the pager to index 1 and turns that tab blue while the daily
		// tab is no longer blue.
		detail.findViewById(R.id.tv_work_order).performClick();
		TestData.idle();
		assertEquals(1, pages.getCurrentItem());
		assertEquals(blue, colour(detail, R.id.tv_work_order));
		assertTrue(blue != colour(detail, R.id.tv_daily));
		Intent notice = addFromMenu(detail, R.id.menu_security_order);
		assertEquals(SafetyNoticeActivity.class.getName(), notice.getComponent().getClassName());
		assertEquals(project.getObjectId(), notice.getStringExtra("ProjectId"));

		detail.findViewById(R.id.tv_important_report).performClick();
		TestData.idle();
		assertEquals(2, pages.getCurrentItem());
		// On page 2 add opens the report screen directly.
		Intent report = add(detail);
		assertEquals(ImportantReportActivity.class.getName(), report.getComponent().getClassName());
		assertEquals(project.getObjectId(), report.getStringExtra("ProjectId"));

		detail.findViewById(R.id.tv_process).performClick();
		TestData.idle();
		assertEquals(3, pages.getCurrentItem());
		assertEquals(blue, colour(detail, R.id.tv_process));
		Intent process = add(detail);
		assertEquals(ProcessAddActivity.class.getName(), process.getComponent().getClassName());
		assertEquals(project.getObjectId(), process.getStringExtra("ProjectId"));

		// The daily tab brings the pager back to index 0.
		detail.findViewById(R.id.tv_daily).performClick();
		TestData.idle();
		assertEquals(0, pages.getCurrentItem());
		assertEquals(blue, colour(detail, R.id.tv_daily));
	}

	@Test
	public void theAddButtonShowsOnlyToTheManagerTheDocumenterAndAnEngineer() {
		Project project = ProjectData.project(app, "滨江花园", "浙江", "杭州", boss, clerk, engineer);

		// The documenter and the engineer each see add, as the manager did in the first test.
		assertEquals(View.VISIBLE, open(project, clerk).findViewById(R.id.ibtn_add).getVisibility());
		assertEquals(View.VISIBLE, open(project, engineer).findViewById(R.id.ibtn_add).getVisibility());
		ProjectDetailActivity other = open(project, outsider);
		assertEquals(View.GONE, other.findViewById(R.id.ibtn_add).getVisibility());
		// The info button still works for the outsider and passes the project id under "id" rather
		// than "ProjectId".
		other.findViewById(R.id.ibtn_basic).performClick();
		Intent info = shadowOf(app).getNextStartedActivity();
		assertEquals(ProjectInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(project.getObjectId(), info.getStringExtra("id"));
		// The queue is empty after that, so the info button started one activity and none of the
		// three opens started any.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
