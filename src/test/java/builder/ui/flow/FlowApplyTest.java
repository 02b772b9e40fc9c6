/*
 * Covers the flow tab's list of flows and the five apply screens under Robolectric. setUp signs in
 * three users, and me, the last one, is the applicant. Each screen has an ordered array of Steps.
 * fill runs them all, while assertRefusals presses confirm before each one, checks the message for
 * the first input still missing, and ends with the missing reviewer. confirm picks a reviewer and
 * a cc user, saves, dismisses the success dialog and checks the started run and its first node
 * record. The form tests use that record to find the saved form. Dates go through the picker
 * fragment and choices through an alert dialog list.
 */
package builder.ui.flow;

import static builder.ui.flow.FlowData.find;
import static builder.ui.flow.FlowData.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.widget.ListView;

import builder.TestData;
import builder.bean.flow.BidForm;
import builder.bean.flow.EventPredict;
import builder.bean.flow.FlowName;
import builder.bean.flow.FlowRunRec;
import builder.bean.flow.LeaveForm;
import builder.bean.flow.NodeRunRec;
import builder.bean.flow.StampForm;
import builder.ui.flow.FlowData.Rows;
import builder.ui.main.MainActivity;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.lorrabex.bean.User;
import com.solsalio.kl.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Applying for a flow: the flow list from the flow tab, and each of the five apply screens, with
 * the inputs each refuses to go without.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowApplyTest {
	private Application app;
	private User me, boss, clerk;

	/** One input the screen checks: the message when it is missing, and the act that fills it. */
	private static class Step {
		final String missing;
		final Runnable fill;

		Step(String missing, Runnable fill) {
			this.missing = missing;
			this.fill = fill;
		}
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		boss = TestData.signIn(app, "李经理");
		clerk = TestData.signIn(app, "王会计");
		// me signs in last, so it is the applicant whose runs are looked up by startor; boss and
		// clerk are picked as the reviewer and the cc user.
		me = TestData.signIn(app, "张工");
	}

	@Test
	public void theFlowListFromTheFlowTabOpensTheApplyScreenOfEachType() {
		// screens, names and the types passed to FlowData.flow line up by index: flow i has type i
		// + 1 and must open screens[i].
		Class<?>[] screens = {BusinessTripApplyActivity.class, StampApplyActivity.class, BidApplyActivity.class,
				EventPredictApplyActivity.class, LeaveApplyActivity.class};
		String[] names = {"出差申请", "印章使用申请", "投标人员拟派申请", "事件预报", "请假申请"};
		FlowName[] flows = new FlowName[5];
		for (int i = 0; i < 5; i++) {
			flows[i] = FlowData.flow(app, names[i], i + 1, 1);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestData.idle();
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		main.findViewById(R.id.ibtn_add).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FlowListActivity.class.getName(), intent.getComponent().getClassName());

		FlowListActivity list = Robolectric.buildActivity(FlowListActivity.class, intent).setup().get();
		TestData.idle();
		ListView lv = (ListView) list.findViewById(R.id.lv_flow);
		assertEquals(5, lv.getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			assertEquals(names[i], FlowData.text(lv.getAdapter().getView(i, null, lv), R.id.tv_flow_name));
			// A fresh view for row i is built and clicked.
			lv.getAdapter().getView(i, null, lv).performClick();
			Intent apply = shadowOf(list).getNextStartedActivity();
			assertEquals(screens[i].getName(), apply.getComponent().getClassName());
			// Each apply screen receives its flow's objectId as FlowId.
			assertEquals(flows[i].getObjectId(), apply.getStringExtra("FlowId"));
		}
	}

	@Test
	public void aBusinessTripApplicationStartsTheRunWithItsForm() {
		FlowName flow = FlowData.flow(app, "出差申请", 1, 1, 1);
		BusinessTripApplyActivity a = open(BusinessTripApplyActivity.class, flow);
		fill(businessTripSteps(a));
		NodeRunRec rec = confirm(a, flow, "参加设计交底");

		// The form is read back through a cloud function by the node record id and compared as
		// whole JSON text; picker months 2 give March, so 10 and 12 become 2025-03-10 and
		// 2025-03-12.
		String form = FlowData.call(app, "queryBusinessTripForm", FlowData.json("nodeRunRecId", rec.getObjectId()));
		assertEquals(FlowData.json("destination", "宁波", "startDate", "2025-03-10", "endDate", "2025-03-12",
				"remark", "").toString(), form);
	}

	@Test
	public void aStampApplicationStartsTheRunWithItsForm() {
		FlowName flow = FlowData.flow(app, "印章使用申请", 2, 1);
		StampApplyActivity a = open(StampApplyActivity.class, flow);
		fill(stampSteps(a));
		NodeRunRec rec = confirm(a, flow, "投标文件盖章");

		StampForm form = find(app, new Rows<StampForm>() {}, "flowRec", rec.flowRunRec.getObjectId(), null).get(0);
		// The stored values are the picked list index plus one: index 1 gives category 2 and index
		// 2 gives use 3.
		assertEquals(2, form.category);
		assertEquals(3, form.use);
		assertEquals(5, form.number);
		assertEquals("商务标及技术标", form.content);
	}

	@Test
	public void aBidApplicationStartsTheRunWithItsForm() {
		FlowName flow = FlowData.flow(app, "投标人员拟派申请", 3, 1);
		BidApplyActivity a = open(BidApplyActivity.class, flow);
		fill(bidSteps(a));
		// The bid screen takes no reason, so the run's remark is expected to be empty.
		NodeRunRec rec = confirm(a, flow, "");

		BidForm form = find(app, new Rows<BidForm>() {}, "flowRec", rec.flowRunRec.getObjectId(), null).get(0);
		assertEquals("滨江花园二期", form.projectName);
		assertEquals("滨江置业", form.owner);
		assertEquals("赵先生", form.contact);
		assertEquals("13900000009", form.contactNumber);
		// Picker month 3 with day 1 is stored as 2025-04-01 00:00:00.
		assertEquals("2025-04-01 00:00:00", form.openingDate.getDate());
		assertEquals("企业自筹", form.fundsSource);
		assertEquals("住宅12万平方米", form.projectSummary);
		assertEquals("杭州滨江区", form.projectPlace);
	}

	@Test
	public void anEventForecastStartsTheRunWithItsForm() {
		FlowName flow = FlowData.flow(app, "事件预报", 4, 1);
		EventPredictApplyActivity a = open(EventPredictApplyActivity.class, flow);
		fill(eventSteps(a));
		NodeRunRec rec = confirm(a, flow, "基坑开挖");

		EventPredict form = find(app, new Rows<EventPredict>() {}, "flowRec", rec.flowRunRec.getObjectId(), null).get(0);
		assertEquals("基坑开挖", form.summary);
		// Picker month 4 with day 20 is stored as 2025-05-20.
		assertEquals("2025-05-20 00:00:00", form.expectedDate.getDate());
		assertEquals("周边管线", form.attention);
		assertEquals("协调交警", form.matters);
	}

	@Test
	public void aLeaveApplicationStartsTheRunWithItsForm() {
		FlowName flow = FlowData.flow(app, "请假申请", 5, 1);
		LeaveApplyActivity a = open(LeaveApplyActivity.class, flow);
		fill(leaveSteps(a));
		// The handover is optional, so it is not part of the steps and is typed only here.
		type(a, R.id.et_handover, "交给小周");
		NodeRunRec rec = confirm(a, flow, "家中有事");

		LeaveForm form = find(app, new Rows<LeaveForm>() {}, "flowRec", rec.flowRunRec.getObjectId(), null).get(0);
		assertEquals("家中有事", form.reason);
		assertEquals("2025-06-02 00:00:00", form.date.getDate());
		// days is parsed from the text 2; category 1 comes from list index 0.
		assertEquals(Integer.valueOf(2), form.days);
		assertEquals(Integer.valueOf(1), form.category);
		assertEquals("交给小周", form.handover);
	}

	@Test
	public void theBusinessTripScreenRefusesEachMissingInput() {
		BusinessTripApplyActivity a = open(BusinessTripApplyActivity.class, FlowData.flow(app, "出差申请", 1, 1));
		assertRefusals(a, businessTripSteps(a));
	}

	@Test
	public void theStampScreenRefusesEachMissingInput() {
		StampApplyActivity a = open(StampApplyActivity.class, FlowData.flow(app, "印章使用申请", 2, 1));
		assertRefusals(a, stampSteps(a));
		// 99999999999 exceeds the largest int, 2147483647, and must be refused with the count
		// message.
		assertNumberRefused(a, R.id.et_stamp_number, "99999999999", "请填写正确的盖章份数");
	}

	@Test
	public void theBidScreenRefusesEachMissingInputButNotTheReason() {
		BidApplyActivity a = open(BidApplyActivity.class, FlowData.flow(app, "投标人员拟派申请", 3, 1));
		assertRefusals(a, bidSteps(a));
	}

	@Test
	public void theEventForecastScreenRefusesEachMissingInput() {
		EventPredictApplyActivity a = open(EventPredictApplyActivity.class, FlowData.flow(app, "事件预报", 4, 1));
		assertRefusals(a, eventSteps(a));
	}

	@Test
	public void theLeaveScreenRefusesEachMissingInputButNotTheHandover() {
		LeaveApplyActivity a = open(LeaveApplyActivity.class, FlowData.flow(app, "请假申请", 5, 1));
		assertRefusals(a, leaveSteps(a));
		// 1.5 is not a whole number of days.
		assertNumberRefused(a, R.id.et_days, "1.5", "请填写正确的请假天数");
	}

	private Step[] businessTripSteps(final BusinessTripApplyActivity a) {
		return new Step[] {
			new Step("请填写申请理由", () -> type(a, R.id.et_reason, "参加设计交底")),
			new Step("请填写出差地点", () -> type(a, R.id.et_destination, "宁波")),
			new Step("请选择开始时间", () -> pickDate(a, R.id.et_start_date, 2025, 2, 10)),
			new Step("请选择结束时间", () -> pickDate(a, R.id.et_end_date, 2025, 2, 12))};
	}

	private Step[] stampSteps(final StampApplyActivity a) {
		return new Step[] {
			new Step("请填写申请理由", () -> type(a, R.id.et_reason, "投标文件盖章")),
			new Step("请选择用章类别", () -> pickItem(a, R.id.et_category, 1)),
			new Step("请选择印章用途", () -> pickItem(a, R.id.et_use, 2)),
			new Step("请填写盖章份数", () -> type(a, R.id.et_stamp_number, "5")),
			new Step("请填写盖章内容", () -> type(a, R.id.et_stamp_content, "商务标及技术标"))};
	}

	private Step[] bidSteps(final BidApplyActivity a) {
		return new Step[] {
			new Step("请填写工程名称", () -> type(a, R.id.et_project_name, "滨江花园二期")),
			new Step("请填写业主名称", () -> type(a, R.id.et_owner, "滨江置业")),
			new Step("请填写联系人", () -> type(a, R.id.et_contact, "赵先生")),
			new Step("请填写联系人电话", () -> type(a, R.id.et_contact_number, "13900000009")),
			new Step("请选择开标时间", () -> pickDate(a, R.id.et_opening_date, 2025, 3, 1)),
			new Step("请填写资金来源", () -> type(a, R.id.et_funds_source, "企业自筹")),
			new Step("请填写工程概况", () -> type(a, R.id.et_project_summary, "住宅12万平方米")),
			new Step("请填写工程地点", () -> type(a, R.id.et_project_place, "杭州滨江区"))};
	}

	private Step[] eventSteps(final EventPredictApplyActivity a) {
		return new Step[] {
			new Step("请填写申请理由", () -> type(a, R.id.et_reason, "基坑开挖")),
			new Step("请选择预计发生时间", () -> pickDate(a, R.id.et_expected_date, 2025, 4, 20)),
			new Step("请填写须公司关注的信息", () -> type(a, R.id.et_attention, "周边管线")),
			new Step("请须请公司配合的事宜", () -> type(a, R.id.et_matter, "协调交警"))};
	}

	private Step[] leaveSteps(final LeaveApplyActivity a) {
		return new Step[] {
			new Step("请填写申请理由", () -> type(a, R.id.et_reason, "家中有事")),
			new Step("请选择申请时间", () -> pickDate(a, R.id.et_date, 2025, 5, 2)),
			new Step("请填写请假天数", () -> type(a, R.id.et_days, "2")),
			new Step("请选择请假类别", () -> pickItem(a, R.id.et_category, 0))};
	}

	/**
	 * Builds the screen with the flow's objectId as its FlowId extra and runs it through its full
	 * setup.
	 */
	private <T extends Activity> T open(Class<T> screen, FlowName flow) {
		Intent intent = new Intent(app, screen).putExtra("FlowId", flow.getObjectId());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static void fill(Step[] steps) {
		for (Step s : steps) {
			s.fill.run();
		}
	}

	/**
	 * Confirms with one input after another missing: each is refused with its message, then the
	 * missing reviewer; nothing is started.
	 */
	private void assertRefusals(Activity a, Step[] steps) {
		// Confirm comes before each fill, so every message names the first input still empty at
		// that point.
		for (Step s : steps) {
			a.findViewById(R.id.ibtn_confirm).performClick();
			assertEquals(s.missing, TestData.message(a));
			s.fill.run();
		}
		// With every input filled, only the reviewer is missing.
		a.findViewById(R.id.ibtn_confirm).performClick();
		TestData.idle();
		assertEquals("请选择流程审批人", TestData.message(a));
		// No run may have been started by me.
		assertEquals(0, find(app, new Rows<FlowRunRec>() {}, "startor", me, null).size());
	}

	/** With a reviewer picked, a count that is no whole number is refused; nothing is started. */
	private void assertNumberRefused(Activity a, int field, String text, String message) {
		// The reviewer is picked first, so the count is the only input left wrong.
		FlowData.pickReviewer(a, R.id.et_submit_to, boss);
		type(a, field, text);
		a.findViewById(R.id.ibtn_confirm).performClick();
		TestData.idle();
		assertEquals(message, TestData.message(a));
		assertEquals(0, find(app, new Rows<FlowRunRec>() {}, "startor", me, null).size());
	}

	/**
	 * Picks the reviewer and a cc user in the contacts, confirms, dismisses the success dialog
	 * (which closes the screen), and checks the run and its first node record; returns that.
	 */
	private NodeRunRec confirm(Activity a, FlowName flow, String reason) {
		FlowData.pickReviewer(a, R.id.et_submit_to, boss);
		// The submit field shows the picked reviewer's name.
		assertEquals("李经理", FlowData.text(a.findViewById(android.R.id.content), R.id.et_submit_to));
		FlowData.pickCc(a, clerk);
		a.findViewById(R.id.ibtn_confirm).performClick();
		TestData.idle();
		// The success dialog names the reviewer the run now waits on.
		assertEquals("正在等待李经理进行审核", FlowData.dialog().getContentText());
		FlowData.confirmDialog();
		assertTrue(a.isFinishing());

		List<FlowRunRec> runs = find(app, new Rows<FlowRunRec>() {}, "startor", me, "flow,curExecutor");
		assertEquals(1, runs.size());
		FlowRunRec run = runs.get(0);
		assertEquals(flow.name, run.flow.name);
		// A new run has status 0, and its remark is the reason typed on the screen.
		assertEquals(0, run.status);
		assertEquals(reason, run.remark);
		assertEquals("李经理", run.curExecutor.getUsername());
		// The cc user finds this run, while the reviewer is not also listed as cc.
		assertEquals(run.getObjectId(), find(app, new Rows<FlowRunRec>() {}, "cc", clerk, null).get(0).getObjectId());
		assertEquals(0, find(app, new Rows<FlowRunRec>() {}, "cc", boss, null).size());

		// A new run has exactly one node record: step one, assigned to the reviewer, with status
		// 0.
		List<NodeRunRec> recs = find(app, new Rows<NodeRunRec>() {}, "flowRunRec", run, "node,reviewer");
		assertEquals(1, recs.size());
		assertEquals("第1步审核", recs.get(0).node.name);
		assertEquals("李经理", recs.get(0).reviewer.getUsername());
		assertEquals(0, recs.get(0).status);
		return recs.get(0);
	}

	/** Taps a date field and picks the day in the picker it opens (month 0-based, as the picker's). */
	private static void pickDate(FragmentActivity a, int id, int year, int month, int day) {
		a.findViewById(id).performClick();
		TestData.idle();
		// The picker is a fragment tagged DatePickerTag. The activity is its listener, so the date
		// is delivered by calling onDateSet on the activity, and the picker is then dismissed.
		DatePickerDialog picker = (DatePickerDialog) a.getSupportFragmentManager().findFragmentByTag("DatePickerTag");
		((DatePickerDialog.OnDateSetListener) a).onDateSet(picker, year, month, day);
		picker.dismiss();
		TestData.idle();
	}

	/** Taps a choice field and picks the item at index in the list it opens. */
	private static void pickItem(Activity a, int id, int index) {
		a.findViewById(id).performClick();
		// The choice list is the latest AlertDialog, and clickOnItem picks the entry at index.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(index);
		TestData.idle();
	}
}
