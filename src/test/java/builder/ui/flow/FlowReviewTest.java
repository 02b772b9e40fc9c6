/*
 * Drives the flow detail screens as a reviewer or as the applicant, then checks what the SDK
 * stores. Each test builds a flow with FlowData.flow and starts one run as me, with the boss as
 * first reviewer. It then opens the type's detail screen through open, which signs in the acting
 * user first, because the screens act as whoever is signed in. Buttons raise SweetAlert dialogs
 * that confirmDialog presses in turn. After that, records and run read the stored node records and
 * the run back through queries, newest first.
 */
package builder.ui.flow;

import static builder.ui.flow.FlowData.confirmDialog;
import static builder.ui.flow.FlowData.dialog;
import static builder.ui.flow.FlowData.find;
import static builder.ui.flow.FlowData.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import builder.TestData;
import builder.bean.flow.FlowName;
import builder.bean.flow.FlowRunRec;
import builder.bean.flow.NodeRunRec;
import builder.ui.flow.FlowData.Rows;

import com.lorrabex.bean.User;
import com.solsalio.kl.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Reviewing on the five detail screens: the application with its form and track, accept with and
 * without the next reviewer, send back, and what each refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowReviewTest {
	/**
	 * Passed as the cc list, so apply sends an empty JSON array of cc ids.
	 */
	private static final List<User> NO_CC = Collections.emptyList();
	private Application app;
	/**
	 * Three separate accounts, so a run can pass from applicant to one reviewer and on to a
	 * second.
	 */
	private User me, boss, gm;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		gm = TestData.signIn(app, "陈总");
		boss = TestData.signIn(app, "李经理");
		me = TestData.signIn(app, "张工");
	}

	@Test
	public void acceptingTheLastStepOfABusinessTripPassesTheRun() {
		// A single node of type 1 gets no nextIds, so accepting it is the last step and should end
		// the run.
		FlowName flow = FlowData.flow(app, "出差申请", 1, 1);
		// The form keys go into the same params object as userId, flowId and the rest; an empty
		// remark is still sent as a key.
		NodeRunRec rec = FlowData.apply(app, me, flow, boss, "参加设计交底", NO_CC, "destination", "宁波",
				"startDate", "2025-03-10", "endDate", "2025-03-12", "remark", "");
		Activity a = open(boss, BusinessTripDetailActivity.class, rec);
		assertEquals("出差申请", text(a, R.id.tv_title));
		assertEquals("张工", text(a, R.id.tv_startor));
		assertEquals("出差申请", text(a, R.id.tv_flow_name));
		assertEquals("申请理由:参加设计交底", text(a, R.id.tv_reason));
		assertEquals("宁波", text(a, R.id.et_destination));
		assertEquals("2025-03-10", text(a, R.id.et_start_date));
		assertEquals("2025-03-12", text(a, R.id.et_end_date));
		assertEquals("[第1步审核|正在等待李经理审核...]", track(a));
		// The reviewer sees the advice panel; the next-reviewer field stays hidden because the
		// node is not type 0.
		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_advice).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.rl_submit_to).getVisibility());

		a.findViewById(R.id.btn_accept).performClick();
		// No advice was typed, yet the confirm text shows the default approval word, so empty
		// advice is sent as that word.
		assertEquals("您的审核意见为:同意", dialog().getContentText());
		confirmDialog();
		// Two dialogs follow in order: the confirm prompt, then the result; each needs its own
		// confirm.
		assertEquals("该申请流程已经全部处理完毕", dialog().getContentText());
		confirmDialog();
		assertTrue(a.isFinishing());
		// RESULT_OK is what the to-do list waits for before it reloads after a review.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		// With one node, get(0) is the only record: status 1 marks it passed, and the run's status
		// 1 marks it finished.
		NodeRunRec done = records(rec).get(0);
		assertEquals(1, done.status);
		assertEquals("同意", done.remark);
		assertEquals(1, run().status);
	}

	@Test
	public void aStepThatAsksForTheNextReviewerHandsTheRunOn() {
		// Node types 0 then 1: flow writes the second node's id into the first node's nextIds, so
		// the first reviewer must name who comes next.
		FlowName flow = FlowData.flow(app, "印章使用申请", 2, 0, 1);
		NodeRunRec rec = FlowData.apply(app, me, flow, boss, "投标盖章", NO_CC, "category", 2, "use", 1,
				"number", 3, "content", "商务标");
		Activity a = open(boss, StampDetailActivity.class, rec);
		// The form sent numeric codes for category and use; the screen shows them as labels.
		assertEquals("合同专用章", text(a, R.id.et_category));
		assertEquals("合同签订", text(a, R.id.et_use));
		assertEquals("3", text(a, R.id.et_stamp_number));
		assertEquals("商务标", text(a, R.id.et_stamp_content));
		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_submit_to).getVisibility());

		a.findViewById(R.id.btn_accept).performClick();
		// Accepting before a next reviewer is picked is refused with a message and no dialog.
		assertEquals("请选择下一审核人", TestData.message(a));
		FlowData.pickReviewer(a, R.id.et_submit_to, gm);
		type(a, R.id.et_advice, "请陈总定");
		a.findViewById(R.id.btn_accept).performClick();
		assertEquals("您的审核意见为:请陈总定", dialog().getContentText());
		confirmDialog();
		assertEquals("等待陈总进行后续流程的审核", dialog().getContentText());
		confirmDialog();
		assertTrue(a.isFinishing());

		// Newest first: get(0) is the new record for the second step, waiting with status 0 and
		// linked to the reviewer who handed it on; get(1) is the passed first step.
		List<NodeRunRec> recs = records(rec);
		assertEquals(2, recs.size());
		assertEquals("第2步审核", recs.get(0).node.name);
		assertEquals("陈总", recs.get(0).reviewer.getUsername());
		assertEquals("李经理", recs.get(0).prevExecutor.getUsername());
		assertEquals(0, recs.get(0).status);
		assertEquals(1, recs.get(1).status);
		FlowRunRec run = run();
		// The run stays open (status 0), and its current executor moves to the next reviewer.
		assertEquals(0, run.status);
		assertEquals("陈总", run.curExecutor.getUsername());

		// The next reviewer sees the track of both steps and passes the last.
		Activity next = open(gm, StampDetailActivity.class, FlowData.find(app, new Rows<NodeRunRec>() {},
				"reviewer", gm, "startor,flow,node,flowRunRec").get(0));
		assertEquals("[第2步审核|正在等待陈总审核..., 第1步审核|通过，审核意见:请陈总定]", track(next));
		next.findViewById(R.id.btn_accept).performClick();
		// Only the confirm prompt is pressed; the run is then read straight from the store rather
		// than from the result dialog.
		confirmDialog();
		assertEquals(1, run().status);
	}

	@Test
	public void sendingBackALeaveNeedsAReasonAndEndsTheRun() {
		// Type 5 is the leave screen; its numeric category code shows as a label, as checked
		// below.
		FlowName flow = FlowData.flow(app, "请假申请", 5, 1);
		NodeRunRec rec = FlowData.apply(app, me, flow, boss, "家中有事", NO_CC, "date", "2025-06-02 00:00:00",
				"days", 2, "category", 2, "handover", "交给小周");
		Activity a = open(boss, LeaveDetailActivity.class, rec);
		assertEquals("病假", text(a, R.id.et_category));
		assertEquals("2025-06-02 00:00:00", text(a, R.id.et_date));
		assertEquals("2", text(a, R.id.et_days));
		assertEquals("交给小周", text(a, R.id.et_handover));

		a.findViewById(R.id.btn_sendback).performClick();
		// An empty reason is refused before anything is sent, so the record is still waiting
		// (status 0).
		assertEquals("请填写驳回原因", TestData.message(a));
		assertEquals(0, records(rec).get(0).status);
		type(a, R.id.et_advice, "工期紧");
		a.findViewById(R.id.btn_sendback).performClick();
		assertEquals("驳回原因:工期紧", dialog().getContentText());
		confirmDialog();
		// The result dialog puts its text in the title rather than the content.
		assertEquals("驳回成功", dialog().getTitleText());
		confirmDialog();
		assertTrue(a.isFinishing());

		// Status 2 marks a send-back on both the node record and the run, and the record's remark
		// holds the reason.
		assertEquals(2, records(rec).get(0).status);
		assertEquals("工期紧", records(rec).get(0).remark);
		assertEquals(2, run().status);
		// The applicant reopens the same record and sees the reason in the track.
		assertEquals("[第1步审核|驳回，原因:工期紧]", track(open(me, LeaveDetailActivity.class, rec)));
	}

	@Test
	public void theApplicantSeesABidWithoutTheReviewPanel() {
		FlowName flow = FlowData.flow(app, "投标人员拟派申请", 3, 1);
		NodeRunRec rec = FlowData.apply(app, me, flow, boss, "", NO_CC, "projectName", "滨江花园二期", "owner",
				"滨江置业", "contact", "赵先生", "contactNumber", "13900000009", "openingDate", "2025-04-01 00:00:00",
				"fundsSource", "企业自筹", "projectSummary", "住宅", "projectPlace", "杭州");
		Activity a = open(me, BidDetailActivity.class, rec);
		assertEquals("投标人员拟派申请", text(a, R.id.tv_title));
		assertEquals("滨江花园二期", text(a, R.id.et_project_name));
		assertEquals("滨江置业", text(a, R.id.et_owner));
		assertEquals("赵先生", text(a, R.id.et_contact));
		assertEquals("13900000009", text(a, R.id.et_contact_number));
		// The opening date is shown without its time part, whereas the forecast and leave screens
		// show the full value.
		assertEquals("2025-04-01", text(a, R.id.et_opening_date));
		assertEquals("企业自筹", text(a, R.id.et_funds_source));
		assertEquals("住宅", text(a, R.id.et_project_summary));
		assertEquals("杭州", text(a, R.id.et_project_place));
		// Only the applicant is signed in, so the advice panel is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.rl_advice).getVisibility());
	}

	@Test
	public void anEventForecastAlreadyHandledIsNotAcceptedAgain() {
		FlowName flow = FlowData.flow(app, "事件预报", 4, 1);
		NodeRunRec rec = FlowData.apply(app, me, flow, boss, "基坑开挖", NO_CC, "summary", "基坑开挖",
				"expectedDate", "2025-05-20 00:00:00", "attention", "周边管线", "matters", "协调交警");
		Activity a = open(boss, EventPredictDetailActivity.class, rec);
		assertEquals("事件预报", text(a, R.id.tv_title));
		assertEquals("2025-05-20 00:00:00", text(a, R.id.et_expected_date));
		assertEquals("周边管线", text(a, R.id.et_attention));
		assertEquals("协调交警", text(a, R.id.et_matters));

		// The record is sent back through the cloud while the screen still holds its old copy, so
		// the later accept meets a record already handled.
		FlowData.call(app, "sendbackFlow", FlowData.json("reason", "重复", "nodeRunRecId", rec.getObjectId()));
		a.findViewById(R.id.btn_accept).performClick();
		confirmDialog();
		// The accept fails with an error dialog, and the stored record keeps the send-back status
		// and reason.
		assertEquals("审批过程发生错误啦", dialog().getTitleText());
		assertEquals(2, records(rec).get(0).status);
		assertEquals("重复", records(rec).get(0).remark);
	}

	/** Signs user in and opens the detail screen with the node record, as the lists do. */
	private Activity open(User user, Class<? extends Activity> screen, NodeRunRec rec) {
		TestData.signIn(app, user.getUsername());
		// The record travels as the serializable "NodeRunRec" extra.
		Intent intent = new Intent(app, screen).putExtra("NodeRunRec", rec);
		Activity a = Robolectric.buildActivity(screen, intent).setup().get();
		TestData.idle();
		return a;
	}

	private static String text(Activity a, int id) {
		// Looks the id up under the content root, so any view in the activity's layout is found.
		return FlowData.text(a.findViewById(android.R.id.content), id);
	}

	/** The track's rows as "node|outcome". */
	private static String track(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.lv_track);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			// Each row joins its node name and outcome with "|", and the list's toString wraps the
			// rows in brackets.
			rows.add(FlowData.text(row, R.id.tv_node) + "|" + FlowData.text(row, R.id.tv_remark));
		}
		return rows.toString();
	}

	/** The node records of rec's run, newest first. */
	private List<NodeRunRec> records(NodeRunRec rec) {
		// Including node, reviewer and prevExecutor fills those fields, so tests can read their
		// names without further queries.
		return find(app, new Rows<NodeRunRec>() {}, "flowRunRec", rec.flowRunRec, "node,reviewer,prevExecutor");
	}

	/** My run. */
	private FlowRunRec run() {
		// Each test starts a single run for me, so the newest run found by startor is that run;
		// curExecutor is included to read its name.
		return find(app, new Rows<FlowRunRec>() {}, "startor", me, "curExecutor").get(0);
	}
}
