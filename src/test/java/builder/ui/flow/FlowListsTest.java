package builder.ui.flow;

import static builder.ui.flow.FlowData.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import builder.TestData;
import builder.bean.flow.FlowName;
import builder.bean.flow.NodeRunRec;
import builder.ui.main.MainActivity;

import com.lorrabex.bean.User;
import com.solsalio.kl.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The flow lists: my applications in progress and finished, waiting for my review and reviewed
 * by me, the to-do list, and those copied to me; each keeps to its status and opens the detail
 * screen of the flow's type.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowListsTest {
	private Application app;
	private User me, boss, clerk;
	private FlowName stamp;
	private NodeRunRec waiting;

	/**
	 * Three stamp applications of mine for the boss: one waiting (cc the clerk), one he passed
	 * (cc the clerk), one he sent back.
	 */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		boss = TestData.signIn(app, "李经理");
		clerk = TestData.signIn(app, "王会计");
		me = TestData.signIn(app, "张工");
		stamp = FlowData.flow(app, "印章使用申请", 2, 1);
		NodeRunRec passed = apply("合同盖章", clerk);
		NodeRunRec sentBack = apply("证明盖章");
		waiting = apply("投标盖章", clerk);
		FlowData.call(app, "acceptFlow", FlowData.json("userId", boss.getObjectId(), "remark", "同意",
				"nodeRunRecId", passed.getObjectId()));
		FlowData.call(app, "sendbackFlow", FlowData.json("reason", "份数不对", "nodeRunRecId", sentBack.getObjectId()));
	}

	@Test
	public void myApplicationsInProgressAndFinished() {
		MainActivity main = openFlowTab(me, R.id.tv_apply);
		List<View> rows = rows(main, R.id.lv_flow_apply);
		assertEquals(1, rows.size());
		assertEquals("印章使用申请", text(rows.get(0), R.id.tv_flow_name));
		assertEquals("申请理由:投标盖章", text(rows.get(0), R.id.tv_remark));
		assertEquals("状态:李经理正在处理...", text(rows.get(0), R.id.tv_status));
		assertOpensDetail(main, rows.get(0), waiting);

		// A new application shows once the list hears of it.
		apply("公章外借");
		main.sendBroadcast(new Intent("flow.list.update"));
		TestData.idle();
		assertEquals(2, rows(main, R.id.lv_flow_apply).size());

		near(main.findViewById(R.id.lv_flow_apply), R.id.rl_complete).performClick();
		Activity done = follow(main, FlowApplyCompleteActivity.class);
		rows = rows(done, R.id.lv_flow);
		assertEquals(2, rows.size());
		assertEquals("申请理由:证明盖章", text(rows.get(0), R.id.tv_remark));
		assertEquals("已驳回", text(rows.get(0), R.id.tv_status));
		assertEquals("申请理由:合同盖章", text(rows.get(1), R.id.tv_remark));
		assertEquals("已通过", text(rows.get(1), R.id.tv_status));
		rows.get(0).performClick();
		TestData.idle();
		assertEquals(StampDetailActivity.class.getName(),
				shadowOf(done).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void waitingForMyReviewAndReviewedByMe() {
		MainActivity main = openFlowTab(boss, R.id.tv_review);
		List<View> rows = rows(main, R.id.lv_flow_review);
		assertEquals(1, rows.size());
		assertEquals("张工:投标盖章", text(rows.get(0), R.id.tv_remark));
		assertOpensDetail(main, rows.get(0), waiting);

		near(main.findViewById(R.id.lv_flow_review), R.id.rl_complete).performClick();
		Activity done = follow(main, FlowReviewCompleteActivity.class);
		rows = rows(done, R.id.lv_flow);
		assertEquals(2, rows.size());
		assertEquals("张工:证明盖章", text(rows.get(0), R.id.tv_remark));
		assertEquals("已驳回", text(rows.get(0), R.id.tv_status));
		assertEquals("已通过", text(rows.get(1), R.id.tv_status));
	}

	@Test
	public void copiedToMe() {
		MainActivity main = openFlowTab(clerk, R.id.tv_cc);
		List<View> rows = rows(main, R.id.lv_flow);
		assertEquals(2, rows.size());
		assertEquals("申请理由:投标盖章", text(rows.get(0), R.id.tv_remark));
		assertEquals("状态:李经理正在处理...", text(rows.get(0), R.id.tv_status));
		assertEquals("申请理由:合同盖章", text(rows.get(1), R.id.tv_remark));
		assertEquals("状态:该流程已处理完毕", text(rows.get(1), R.id.tv_status));
		assertOpensDetail(main, rows.get(0), waiting);
	}

	@Test
	public void theToDoListPagesByTenAndRefreshesAfterAReview() {
		for (int i = 1; i <= 10; i++) {
			apply("盖章" + i);
		}
		TestData.signIn(app, "李经理");
		Activity todo = Robolectric.buildActivity(FlowTodoActivity.class).setup().get();
		TestData.idle();
		assertEquals("待办流程", text(todo.findViewById(android.R.id.content), R.id.tv_title));
		ListView lv = (ListView) todo.findViewById(R.id.lv_flow);
		assertEquals(10, rows(todo, R.id.lv_flow).size());
		assertEquals("张工:盖章10", text(rows(todo, R.id.lv_flow).get(0), R.id.tv_remark));
		ListAdapter adapter = lv.getAdapter();
		((ViewGroup) adapter.getView(adapter.getCount() - 1, null, lv)).getChildAt(0).performClick();
		TestData.idle();
		List<View> rows = rows(todo, R.id.lv_flow);
		assertEquals(11, rows.size());
		assertEquals("张工:投标盖章", text(rows.get(10), R.id.tv_remark));

		// The detail screen opens for a result; passing the flow there and coming back refreshes.
		rows.get(10).performClick();
		Intent detail = shadowOf(todo).getNextStartedActivityForResult().intent;
		assertEquals(StampDetailActivity.class.getName(), detail.getComponent().getClassName());
		FlowData.call(app, "acceptFlow", FlowData.json("userId", boss.getObjectId(), "remark", "同意",
				"nodeRunRecId", waiting.getObjectId()));
		shadowOf(todo).receiveResult(detail, Activity.RESULT_OK, new Intent());
		TestData.idle();
		assertEquals(10, rows(todo, R.id.lv_flow).size());
	}

	private NodeRunRec apply(String reason, User... cc) {
		return FlowData.apply(app, me, stamp, boss, reason, Arrays.asList(cc), "category", 1, "use", 1, "number", 1,
				"content", "文件");
	}

	/** Signs user in, opens the main screen on the flow tab, and taps the page's header. */
	private MainActivity openFlowTab(User user, int header) {
		TestData.signIn(app, user.getUsername());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestData.idle();
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		TestData.idle();
		main.findViewById(header).performClick();
		TestData.idle();
		return main;
	}

	/** The rows of a list (its header and footer left out). */
	private static List<View> rows(Activity activity, int listId) {
		ListView lv = (ListView) activity.findViewById(listId);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i) != null) {
				rows.add(lv.getAdapter().getView(i, null, lv));
			}
		}
		return rows;
	}

	/** The view with id in the page that holds view (the pages share ids). */
	private static View near(View view, int id) {
		while (view.findViewById(id) == null) {
			view = (View) view.getParent();
		}
		return view.findViewById(id);
	}

	/** The screen that from started last, built from its intent. */
	private static Activity follow(Activity from, Class<? extends Activity> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		Activity next = Robolectric.buildActivity(screen, intent).setup().get();
		TestData.idle();
		return next;
	}

	/** Tapping row opens the stamp detail screen with the run's newest node record. */
	private static void assertOpensDetail(Activity from, View row, NodeRunRec rec) {
		row.performClick();
		TestData.idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(StampDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(rec.getObjectId(), ((NodeRunRec) intent.getSerializableExtra("NodeRunRec")).getObjectId());
	}
}
