/*
 * Tests the project audit screen, whose pages are fragments. A daily page lists days waiting for
 * audit, while the work-order and report pages have check boxes and a shared audit button. Data is
 * written through cloud functions and TestData.save before the screen opens, and results are read
 * back through Screens.all and FlowData.find. A typical path taps a tab and waits with
 * TestData.idle. It then ticks rows, presses audit, confirms the count alert and checks status
 * values and the rows left. Further tests cover a refresh that fails offline, a list that is
 * emptied and refilled, and a recreated activity.
 */
package builder.ui.daily.audit;

import static builder.ui.daily.DailyData.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import builder.TestData;
import builder.control.xlist.XListView;
import builder.bean.order.WorkOrder;
import builder.bean.report.ImportantReport;
import builder.ui.daily.DailyData;
import builder.ui.flow.FlowData;
import builder.ui.order.SafetyNoticeActivity;
import builder.ui.order.Screens;
import builder.ui.report.ImportantReportActivity;

import cn.bmob.v3.datatype.BmobDate;

import com.lorrabex.GlobalVar;
import com.solsalio.kl.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The project audit screen (ProjectAuditActivity, opened by the project's manager): the days
 * waiting for audit, and the ticked work orders and important reports audited.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectAuditTest extends DailyData.OnProject {
	/** Opens the audit screen with the extras ProjectFragment's audit icon sends. */
	private ProjectAuditActivity openAudit() {
		return open(ProjectAuditActivity.class);
	}

	/** The list of the audit page of class page. */
	private static ListView list(ProjectAuditActivity activity, Class<? extends Fragment> page, int id) {
		// The lookup is scoped to the page's view because the order and report pages both use the
		// id lv_audit.
		return (ListView) page(activity, page).findViewById(id);
	}

	/** A safety notice and its work order, written by bob through the cloud as its screen does. */
	private String safetyNotice(String day, String content) {
		// The cloud function returns a JSON object; its objectId is the notice id that a row's
		// intent later carries.
		JSONObject notice = (JSONObject) DailyData.cloud(context, "addSafetyNotice", DailyData.params("userId",
				bob.getObjectId(), "projectId", project.getObjectId(), "number", "AQ-01", "reason", "巡视发现",
				"content", content, "demands", "立即整改", "date", day, "deadline", day, "files", "[]"));
		return notice.optString("objectId");
	}

	private void contactLetter(String day, String content) {
		DailyData.cloud(context, "addContactLetter", DailyData.params("userId", bob.getObjectId(), "projectId",
				project.getObjectId(), "number", "LX-01", "content", content, "date", day, "files", "[]"));
	}

	private ImportantReport report(String day, String content) throws Exception {
		ImportantReport report = new ImportantReport();
		// day must match GlobalVar.YMD_FORMAT or parse throws, which is why the method declares
		// Exception.
		report.date = new BmobDate(GlobalVar.YMD_FORMAT.parse(day));
		report.matter = "质量问题";
		report.content = content;
		// Status 0 marks the report unaudited; the audits below change it to 1.
		report.status = 0;
		report.user = bob;
		report.project = project;
		return TestData.save(context, report);
	}

	/** status of each work order by content, read through the SDK. */
	private Map<String, Integer> orderStatus() {
		// Keyed by content, so the tests give every order a different content to tell them apart.
		Map<String, Integer> status = new HashMap<String, Integer>();
		for (WorkOrder o : Screens.all(new Screens.Rows<WorkOrder>() {
		}, null)) {
			status.put(o.content, o.status);
		}
		return status;
	}

	private Map<String, Integer> reportStatus() {
		Map<String, Integer> status = new HashMap<String, Integer>();
		for (ImportantReport r : Screens.all(new Screens.Rows<ImportantReport>() {
		}, null)) {
			status.put(r.content, r.status);
		}
		return status;
	}

	@Test
	public void daysWithALogWaitOnTheDailyTab() {
		// One log entry on day(-2) plus an updateDailyAudit call for day(0) make two waiting days.
		DailyData.construction(context, bob, project, day(-2), "土方开挖");
		DailyData.cloud(context, "updateDailyAudit", DailyData.params("projectId", project.getObjectId(), "date", day(0)));
		ProjectAuditActivity activity = openAudit();

		// The audit button stays hidden on the daily page and only becomes visible on the
		// work-order page.
		assertEquals(View.GONE, activity.findViewById(R.id.btn_audit).getVisibility());
		ListView days = list(activity, DailyAuditFragment.class, R.id.listview);
		assertEquals(2, DailyData.adapter(days).getCount());
		// Row 0 is day(0) and row 1 is day(-2): the newest day comes first.
		assertEquals(day(0), text(DailyData.row(days, 0), R.id.tv_date));
		View row = DailyData.row(days, 1);
		assertEquals(day(-2), text(row, R.id.tv_date));
		// A day that comes from a log entry names the entry's writer in its content field.
		assertEquals("bob", text(row, R.id.tv_content));
	}

	@Test
	public void tickedWorkOrdersPassTheAudit() {
		// A notice on day(-1) and a letter on day(0); each one creates a work order.
		safetyNotice(day(-1), "临边防护缺失");
		contactLetter(day(0), "请提交专项施工方案");
		ProjectAuditActivity activity = openAudit();
		activity.findViewById(R.id.tv_work_order).performClick();
		TestData.idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_audit).getVisibility());

		ListView orders = list(activity, OrderAuditFragment.class, R.id.lv_audit);
		assertEquals(2, DailyData.adapter(orders).getCount());
		View row = DailyData.row(orders, 0);
		// Row 0 is the day(0) letter, ahead of the day(-1) notice.
		assertEquals("工作联系函", text(row, R.id.tv_title));
		assertEquals("未审核", text(row, R.id.tv_status));
		((CheckBox) row.findViewById(R.id.cb_select)).performClick();
		activity.findViewById(R.id.btn_audit).performClick();
		// The alert counts the ticked rows, one here, before anything is written.
		assertEquals("本次总共选中了1条指令", DailyData.alert().getContentText());
		DailyData.confirm();

		assertEquals("恭喜! 审核成功", DailyData.alert().getTitleText());
		// Only the ticked order becomes 1; the unticked notice stays 0.
		assertEquals(Integer.valueOf(1), orderStatus().get("请提交专项施工方案"));
		assertEquals(Integer.valueOf(0), orderStatus().get("临边防护缺失"));
		// The audited row leaves the list, and the notice moves up to row 0.
		assertEquals(1, DailyData.adapter(orders).getCount());
		assertEquals("临边防护缺失", text(DailyData.row(orders, 0), R.id.tv_content));
	}

	@Test
	public void auditWithNothingTickedChangesNothing() {
		safetyNotice(day(0), "临边防护缺失");
		ProjectAuditActivity activity = openAudit();
		activity.findViewById(R.id.tv_work_order).performClick();
		TestData.idle();
		// Audit with nothing ticked.
		activity.findViewById(R.id.btn_audit).performClick();
		TestData.idle();

		// Only a shown message and no confirm alert; the order's status stays 0.
		assertTrue(DailyData.showsText(activity.getWindow().getDecorView(), "没有需要审核的指令"));
		assertNull(DailyData.alert());
		assertEquals(Integer.valueOf(0), orderStatus().get("临边防护缺失"));
	}

	@Test
	public void tickedReportsPassTheAudit() throws Exception {
		report(day(-1), "二层梁板混凝土蜂窝");
		report(day(0), "塔吊基础沉降");
		ProjectAuditActivity activity = openAudit();
		activity.findViewById(R.id.tv_important_report).performClick();
		TestData.idle();

		ListView reports = list(activity, ReportAuditFragment.class, R.id.lv_audit);
		assertEquals(2, DailyData.adapter(reports).getCount());
		((CheckBox) DailyData.row(reports, 0).findViewById(R.id.cb_select)).performClick();
		((CheckBox) DailyData.row(reports, 1).findViewById(R.id.cb_select)).performClick();
		activity.findViewById(R.id.btn_audit).performClick();
		DailyData.confirm();

		assertEquals(Integer.valueOf(1), reportStatus().get("塔吊基础沉降"));
		assertEquals(Integer.valueOf(1), reportStatus().get("二层梁板混凝土蜂窝"));
		assertEquals(0, DailyData.adapter(reports).getCount());
	}

	@Test
	public void tappedRowsOpenTheirScreens() throws Exception {
		String noticeId = safetyNotice(day(0), "临边防护缺失");
		ImportantReport report = report(day(0), "塔吊基础沉降");
		ProjectAuditActivity activity = openAudit();
		activity.findViewById(R.id.tv_work_order).performClick();
		TestData.idle();

		// The tap goes to the row's content area, not its check box.
		DailyData.row(list(activity, OrderAuditFragment.class, R.id.lv_audit), 0).findViewById(R.id.rl_content)
				.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SafetyNoticeActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(noticeId, intent.getStringExtra("id"));
		// WorkOrderId is the id of the work order whose recId is the notice's id, as found by
		// orderId.
		assertEquals(orderId(noticeId), intent.getStringExtra("WorkOrderId"));

		activity.findViewById(R.id.tv_important_report).performClick();
		TestData.idle();
		DailyData.row(list(activity, ReportAuditFragment.class, R.id.lv_audit), 0).findViewById(R.id.rl_content)
				.performClick();
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImportantReportActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(report.getObjectId(), intent.getStringExtra("id"));
	}

	@Test
	public void aFailedRefreshKeepsThePagesLoadedSoLoadMoreAddsNoRepeats() {
		// Eight waiting days, day(0) back to day(-7).
		for (int i = 0; i < 8; i++) {
			DailyData.cloud(context, "updateDailyAudit", DailyData.params("projectId", project.getObjectId(), "date", day(-i)));
		}
		ProjectAuditActivity activity = openAudit();
		ListView days = list(activity, DailyAuditFragment.class, R.id.listview);
		// loadMore brings the list to all eight days before the refresh.
		DailyData.loadMore(days);
		assertEquals(8, DailyData.adapter(days).getCount());

		// The refresh runs offline and fails.
		TestData.network(context, false);
		((DailyAuditFragment) fragment(activity, DailyAuditFragment.class)).onRefresh();
		TestData.idle();
		TestData.network(context, true);
		// A later loadMore must add no rows that are already shown: the list still has eight, with
		// day(-7) last.
		DailyData.loadMore(days);

		assertEquals(8, DailyData.adapter(days).getCount());
		assertEquals(day(-7), text(DailyData.row(days, 7), R.id.tv_date));
	}

	@Test
	public void aListEmptiedByTheAuditShowsRowsThatComeLater() throws Exception {
		contactLetter(day(0), "请提交专项施工方案");
		report(day(0), "塔吊基础沉降");
		ProjectAuditActivity activity = openAudit();
		// The same audit path runs on both pages in turn.
		for (int tab : new int[] { R.id.tv_work_order, R.id.tv_important_report }) {
			activity.findViewById(tab).performClick();
			TestData.idle();
			Class<? extends Fragment> page = tab == R.id.tv_work_order ? OrderAuditFragment.class
					: ReportAuditFragment.class;
			ListView rows = list(activity, page, R.id.lv_audit);
			((CheckBox) DailyData.row(rows, 0).findViewById(R.id.cb_select)).performClick();
			activity.findViewById(R.id.btn_audit).performClick();
			DailyData.confirm();
			// Once the page's only row is audited, its main view is hidden.
			assertFalse(page(activity, page).findViewById(R.id.main).isShown());

			if (tab == R.id.tv_work_order) {
				// A row written after the audit must appear on refresh and bring the main view
				// back.
				contactLetter(day(0), "请补充监理旁站记录");
			} else {
				report(day(0), "脚手架连墙件缺失");
			}
			((XListView.IXListViewListener) fragment(activity, page)).onRefresh();
			TestData.idle();
			assertEquals(1, DailyData.adapter(rows).getCount());
			assertTrue(page(activity, page).findViewById(R.id.main).isShown());
		}
	}

	@Test
	public void afterTheScreenIsRecreatedTheAuditButtonActsOnTheShownPage() {
		contactLetter(day(0), "请提交专项施工方案");
		// The intent carries only ProjectId, built by hand so the controller can recreate the
		// activity.
		Intent intent = new Intent(context, ProjectAuditActivity.class).putExtra("ProjectId", project.getObjectId());
		ActivityController<ProjectAuditActivity> controller = Robolectric.buildActivity(ProjectAuditActivity.class,
				intent).setup();
		TestData.idle();
		// recreate yields a new activity instance, so every later lookup uses activity; the audit
		// must act on the page shown in it.
		ProjectAuditActivity activity = controller.recreate().get();
		TestData.idle();
		activity.findViewById(R.id.tv_work_order).performClick();
		TestData.idle();

		((CheckBox) DailyData.row(list(activity, OrderAuditFragment.class, R.id.lv_audit), 0)
				.findViewById(R.id.cb_select)).performClick();
		activity.findViewById(R.id.btn_audit).performClick();
		assertEquals("本次总共选中了1条指令", DailyData.alert().getContentText());
		DailyData.confirm();
		assertEquals(Integer.valueOf(1), orderStatus().get("请提交专项施工方案"));
	}

	/** The activity's page (fragment) of class page. */
	private static Fragment fragment(ProjectAuditActivity activity, Class<? extends Fragment> page) {
		// Returns the first fragment of the support fragment manager that is an instance of page,
		// and fails the test when none is.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (page.isInstance(f)) {
				return f;
			}
		}
		throw new AssertionError("no page " + page.getSimpleName());
	}

	/** The objectId of the work order of the order row recId. */
	private String orderId(String recId) {
		// The first work order whose recId equals recId; the notice screen's intent must pass its
		// objectId.
		return FlowData.find(context, new FlowData.Rows<WorkOrder>() {
		}, "recId", recId, null).get(0).getObjectId();
	}
}
