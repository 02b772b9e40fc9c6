/*
 * Checks the main screen's project tab against projects saved by each test. It covers which
 * projects appear for the user, their newest-first order, each row's texts, and what tapping a row
 * or its audit icon starts. It also checks paging by ten through the list's load-more footer.
 * Every test saves its projects first and then opens the tab, because the list loads when the tab
 * is shown. Rows are rebuilt from the adapter rather than read from the ListView, so rows not yet
 * laid out are still checked.
 */
package builder.ui.project;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import builder.TestData;
import builder.ui.daily.audit.ProjectAuditActivity;
import builder.ui.main.MainActivity;

import buider.bean.project.Project;

import com.lorrabex.bean.User;
import com.solsalio.kl.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The project tab of the main screen: my projects, newest first, and what a row opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectListTest {
	private Application app;
	private User me, boss, clerk;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Departments are null because no assertion here reads them.
		boss = ProjectData.user(app, "赵总", "13900000001", "zhao@example.com", null, "总监");
		clerk = ProjectData.user(app, "钱文", "13900000002", "qian@example.com", null, "内业员");
		// Every test expects the tab to list projects that involve me.
		me = ProjectData.user(app, "孙工", "13900000003", "sun@example.com", null, "监理工程师");
	}

	/** Opens the main screen signed in as me and switches to the project tab. */
	private ListView openProjectTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestData.idle();
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// The second idle lets the newly shown tab load its list before the ListView is read.
		TestData.idle();
		return (ListView) main.findViewById(R.id.listview);
	}

	/** The project rows shown (the list's header and footer left out). */
	private List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Project) {
				// Passing a null convertView builds a fresh row each time. The rows are detached
				// from the list, yet their click handlers still work.
				rows.add(list.getAdapter().getView(i, null, list));
			}
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void myProjectsNewestFirstAndATapOpensTheProject() {
		// ProjectData.project takes the manager, then the documenter, then engineers. So me
		// manages this project, documents the next one and engineers the third.
		ProjectData.project(app, "滨江花园", "浙江", "杭州", me, clerk);
		ProjectData.project(app, "城北小学", "浙江", "湖州", boss, me);
		Project engineered = ProjectData.project(app, "南湖大桥", "浙江", "嘉兴", boss, clerk, me);

		List<View> rows = rows(openProjectTab());

		// All three roles count, and the rows come out in reverse order of saving.
		assertEquals(3, rows.size());
		assertEquals("南湖大桥", text(rows.get(0), R.id.tv_name));
		// Province and city are joined by one space.
		assertEquals("浙江 嘉兴", text(rows.get(0), R.id.tv_city_province));
		// The manager column names the project's manager, not the signed-in user.
		assertEquals("赵总", text(rows.get(0), R.id.tv_manager_name));
		assertEquals("城北小学", text(rows.get(1), R.id.tv_name));
		assertEquals("滨江花园", text(rows.get(2), R.id.tv_name));
		assertEquals("孙工", text(rows.get(2), R.id.tv_manager_name));

		rows.get(0).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ProjectDetailActivity.class.getName(), intent.getComponent().getClassName());
		// The row's intent carries both the objectId and the name the detail screen reads.
		assertEquals(engineered.getObjectId(), intent.getStringExtra("ProjectId"));
		assertEquals("南湖大桥", intent.getStringExtra("ProjectName"));
	}

	@Test
	public void onlyProjectsIManageDocumentOrEngineerAreListed() {
		// The first two projects involve only boss and clerk; the second has a null documenter and
		// clerk as its engineer. Only the third, where me documents, may appear.
		ProjectData.project(app, "滨江花园", "浙江", "杭州", boss, clerk);
		ProjectData.project(app, "城北小学", "浙江", "湖州", boss, null, clerk);
		ProjectData.project(app, "南湖大桥", "浙江", "嘉兴", boss, me);

		List<View> rows = rows(openProjectTab());

		assertEquals(1, rows.size());
		assertEquals("南湖大桥", text(rows.get(0), R.id.tv_name));
	}

	@Test
	public void theAuditIconShowsOnlyOnProjectsIManageAndOpensTheAudit() {
		Project managed = ProjectData.project(app, "滨江花园", "浙江", "杭州", me, clerk);
		// This project is newer, so it is row 0 with no audit icon, while the managed project is
		// row 1.
		ProjectData.project(app, "南湖大桥", "浙江", "嘉兴", boss, me);

		List<View> rows = rows(openProjectTab());

		View audit = rows.get(1).findViewById(R.id.iv_desc);
		assertEquals(View.GONE, rows.get(0).findViewById(R.id.iv_desc).getVisibility());
		assertEquals(View.VISIBLE, audit.getVisibility());
		audit.performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ProjectAuditActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(managed.getObjectId(), intent.getStringExtra("ProjectId"));
		assertEquals("滨江花园", intent.getStringExtra("ProjectName"));
	}

	@Test
	public void loadMoreAddsTheNextTenProjects() {
		// Saved from 工程1 to 工程12, so 工程12 is the newest.
		for (int i = 1; i <= 12; i++) {
			ProjectData.project(app, "工程" + i, "浙江", "杭州", me, null);
		}
		ListView list = openProjectTab();
		// The first page holds ten rows, 工程12 down to 工程3.
		assertEquals(10, rows(list).size());
		assertEquals("工程12", text(rows(list).get(0), R.id.tv_name));

		// The list's footer, "查看更多", loads the next page.
		LinearLayout footer = (LinearLayout) list.getAdapter()
				.getView(list.getAdapter().getCount() - 1, null, list);
		TextView more = (TextView) footer.getChildAt(0);
		assertEquals("查看更多", more.getText().toString());
		more.performClick();
		TestData.idle();

		List<View> rows = rows(list);
		assertEquals(12, rows.size());
		// The second page appends the remaining two projects, so the oldest, 工程1, is last at index
		// 11.
		assertEquals("工程1", text(rows.get(11), R.id.tv_name));
	}
}
