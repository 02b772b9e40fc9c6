/*
 * Robolectric tests of the task tab in MainActivity and of TaskTodoActivity. setUp signs in me
 * last and the tests treat that user as the viewer; the tasks are created in different roles for
 * that user. openTaskTab selects tab 3, where page(main, n) and donePage(main, n) give the open
 * and finished lists of the executor (0), sponsor (1) and assistant (2) pages. Each tap on a row
 * is checked through assertOpensDetail against the extras TaskDetailActivity is opened with. The
 * last test takes the network down so a finished list fails to load, then finds the error text
 * anywhere on screen and taps it to load again.
 */
package builder.ui.task;

import static builder.TestData.idle;
import static builder.TestData.signIn;
import static builder.ui.task.TaskData.donePage;
import static builder.ui.task.TaskData.page;
import static builder.ui.task.TaskData.rowTexts;
import static builder.ui.task.TaskData.rows;
import static builder.ui.task.TaskData.task;
import static builder.ui.task.TaskData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import builder.TestData;

import builder.bean.task.Task;
import builder.ui.main.MainActivity;

import com.lorrabex.bean.User;
import com.solsalio.kl.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The task tab's three pages, their finished lists and the to-do list opened from home.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {
	private Application app;
	/**
	 * me is signed in last in setUp, so the tasks below are read from that user's side.
	 */
	private User boss, other, me;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		boss = signIn(app, "赵总监");
		other = signIn(app, "钱施工");
		me = signIn(app, "王监理");
	}

	private MainActivity openTaskTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		idle();
		return main;
	}

	private void assertOpensDetail(Task task) {
		// Takes the next activity the application started, so each call checks one tap.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(TaskDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(task.getObjectId(), intent.getStringExtra("ID"));
		assertEquals(task.demands, intent.getStringExtra("Demands"));
	}

	@Test
	public void listsShowMyTasksPageByPageNewestFirstAndATapOpensTheDetail() {
		// Seven open tasks where me is executor, created 1 to 7; newest first puts 7 at the top.
		for (int i = 1; i <= 7; i++) {
			task(app, "巡查第" + i + "标段", boss, me, 0);
		}
		task(app, "回复整改通知", boss, me, 1);
		Task assigned = task(app, "编制旁站方案", me, other, 0);
		task(app, "审核进度计划", me, other, 1);
		Task assisted = task(app, "协助验收钢结构", boss, other, 0, me);
		task(app, "协助整理资料", boss, other, 1, me);
		MainActivity main = openTaskTab();

		ListView received = page(main, 0);
		// 7 tasks but 6 rows: the first load stops at 6, and loadMore brings in the 7th, the
		// oldest, at position 6.
		assertEquals(6, rows(received).size());
		assertEquals("巡查第7标段", rowTexts(received, R.id.tv_demands).get(0));
		// The received page shows its status with a label and a trailing ellipsis, unlike the
		// sponsor page's plain status words below.
		assertEquals("状态:正在处理...", text(rows(received).get(0), R.id.tv_status));
		TaskData.loadMore(received);
		assertEquals(7, rows(received).size());
		assertEquals("巡查第1标段", rowTexts(received, R.id.tv_demands).get(6));
		rows(received).get(6).performClick();
		assertOpensDetail(TaskData.find(app, "巡查第1标段"));

		ListView receivedDone = donePage(main, 0);
		assertEquals(Arrays.asList("回复整改通知"), rowTexts(receivedDone, R.id.tv_demands));
		assertEquals("状态:处理完毕", text(rows(receivedDone).get(0), R.id.tv_status));

		ListView mine = page(main, 1);
		assertEquals(Arrays.asList("编制旁站方案"), rowTexts(mine, R.id.tv_demands));
		// Pages 1 and 2 show the executor, here the other user, not the viewer.
		assertEquals("钱施工", text(rows(mine).get(0), R.id.tv_executor));
		assertEquals("进行中", text(rows(mine).get(0), R.id.tv_status));
		rows(mine).get(0).performClick();
		assertOpensDetail(assigned);
		ListView mineDone = donePage(main, 1);
		assertEquals(Arrays.asList("审核进度计划"), rowTexts(mineDone, R.id.tv_demands));
		assertEquals("已完成", text(rows(mineDone).get(0), R.id.tv_status));

		ListView helping = page(main, 2);
		assertEquals(Arrays.asList("协助验收钢结构"), rowTexts(helping, R.id.tv_demands));
		assertEquals("钱施工", text(rows(helping).get(0), R.id.tv_executor));
		rows(helping).get(0).performClick();
		assertOpensDetail(assisted);
		ListView helpingDone = donePage(main, 2);
		assertEquals(Arrays.asList("协助整理资料"), rowTexts(helpingDone, R.id.tv_demands));

		// The to-do list, from the home tab's entry.
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		idle();
		main.findViewById(R.id.tv_task_todo).performClick();
		Activity todo = TaskData.open();
		assertEquals("待办任务", TaskData.text(todo, R.id.tv_title));
		ListView todos = (ListView) todo.findViewById(R.id.lv_task);
		// The to-do list shows all seven open tasks at once, where the received page showed 6
		// before loadMore.
		assertEquals(7, rows(todos).size());
		Task newest = TaskData.find(app, "巡查第7标段");
		assertEquals("巡查第7标段", text(rows(todos).get(0), R.id.tv_demands));
		// The end date is cut to its first 10 characters and followed by a fixed suffix.
		assertEquals(newest.endDate.getDate().substring(0, 10) + "截止", text(rows(todos).get(0), R.id.tv_end_date));
		rows(todos).get(0).performClick();
		assertOpensDetail(newest);
	}

	@Test
	public void eachListKeepsOnlyItsRoleAndStatus() {
		// Each demand names its case: one open and one done task per role, plus tasks where the
		// viewer has no part.
		task(app, "我执行·进行中", boss, me, 0);
		task(app, "我执行·已完成", boss, me, 1);
		task(app, "我发起·进行中", me, other, 0);
		task(app, "我发起·已完成", me, other, 1);
		// Assistants are other and me; being one of several assistants still places the task on
		// page 2.
		task(app, "我协助·进行中", boss, other, 0, other, me);
		task(app, "我协助·已完成", boss, other, 1, me);
		// Only boss assists, so this open task must appear on no list of the viewer.
		task(app, "他人协助·进行中", boss, other, 0, boss);
		// The viewer is neither sponsor, executor nor assistant here.
		task(app, "与我无关·已完成", other, boss, 1);
		MainActivity main = openTaskTab();

		assertEquals(Arrays.asList("我执行·进行中"), rowTexts(page(main, 0), R.id.tv_demands));
		assertEquals(Arrays.asList("我执行·已完成"), rowTexts(donePage(main, 0), R.id.tv_demands));
		assertEquals(Arrays.asList("我发起·进行中"), rowTexts(page(main, 1), R.id.tv_demands));
		assertEquals(Arrays.asList("我发起·已完成"), rowTexts(donePage(main, 1), R.id.tv_demands));
		assertEquals(Arrays.asList("我协助·进行中"), rowTexts(page(main, 2), R.id.tv_demands));
		assertEquals(Arrays.asList("我协助·已完成"), rowTexts(donePage(main, 2), R.id.tv_demands));

		// Built directly, not from home; it must hold only the open task the viewer executes.
		TaskTodoActivity todo = Robolectric.buildActivity(TaskTodoActivity.class).setup().get();
		idle();
		assertEquals(Arrays.asList("我执行·进行中"), rowTexts((ListView) todo.findViewById(R.id.lv_task), R.id.tv_demands));
	}

	@Test
	public void aFinishedListThatFailsToLoadShowsTheErrorAndATapLoadsItAgain() {
		task(app, "回复整改通知", boss, me, 1);
		task(app, "协助整理资料", boss, other, 1, me);
		MainActivity main = openTaskTab();
		// Only the executor and assistant finished lists are exercised here.
		for (int index : new int[] { 0, 2 }) {
			// The network is off before donePage opens the list, so its first load fails.
			TestData.network(app, false);
			ListView done = donePage(main, index);
			// Searched from the root view, since the error text is shown outside the ListView.
			View error = shownText(done.getRootView(), "加载失败");
			assertNotNull("the error shows in place of the loading", error);
			TestData.network(app, true);
			((View) error.getParent()).performClick();
			idle();
			// Each of pages 0 and 2 has exactly one done task.
			assertEquals(1, rows(done).size());
			assertTrue(done.isShown());
		}
	}

	/** The view under root that shows text on screen, or null. */
	private static View shownText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = shownText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
