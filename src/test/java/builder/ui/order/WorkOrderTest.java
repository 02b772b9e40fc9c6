/*
 * Tests of the project page's work-order tab, run under Robolectric with the SDK calls answered
 * in-process. setUp signs a user in, stores a project that user manages with one unit, and opens
 * the project screen, so every test starts on the same page. Each test drives an order screen
 * through the Screens helpers (menu, typing, pickers, confirm), then reads the stored rows back
 * with all or related. It then checks the list on the WorkOrderFragment and the read-only screen a
 * row opens. Stored data must exist before the list is read, since the list reflects only what was
 * saved earlier.
 */
package builder.ui.order;

import static builder.TestData.idle;
import static builder.ui.order.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import buider.bean.project.Files;
import buider.bean.project.Project;
import buider.bean.project.ProjectUnit;
import builder.TestData;
import builder.bean.order.SafetyNotice;
import builder.bean.order.WorkOrder;
import builder.ui.base.ImagePagerActivity;
import builder.ui.project.ProjectDetailActivity;
import cn.bmob.v3.datatype.BmobDate;

import com.lorrabex.bean.User;
import com.solsalio.kl.R;

/**
 * The project's work orders: the five order screens started from the order menu, the list of
 * page 1, and the read-only view a row opens.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderTest {
	private Context context;
	private User me;
	private Project project;
	private ProjectUnit unit;
	/**
	 * The project screen opened in setUp; every order screen is started from its menu, and every
	 * row click starts the next activity from it.
	 */
	private ProjectDetailActivity detail;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		me = TestData.signIn(context, "zhangsan");
		project = new Project();
		project.name = "滨江花园";
		project.manager = me;
		TestData.save(context, project);
		// The only unit of the project: the send-to picker lists it first, so each choose(0) after
		// tapping et_sendto picks it and the forms show "华建集团".
		unit = new ProjectUnit();
		unit.project = project;
		unit.name = "华建集团";
		unit.type = 1;
		TestData.save(context, unit);
		// Opened after the saves so the page loads the project and unit that now exist in the
		// store.
		detail = openProject(project);
	}

	/**
	 * Looks the work-order page up among the detail screen's fragments on each call, so it sees
	 * the page as it is after refreshes; fails the test if the page is missing.
	 */
	private WorkOrderFragment orders() {
		for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
			if (f instanceof WorkOrderFragment) {
				return (WorkOrderFragment) f;
			}
		}
		throw new AssertionError("no work order page");
	}

	/**
	 * Read fresh on each call, because the fragment's list adapter can change after a refresh or a
	 * page load.
	 */
	private AdapterView<?> orderList() {
		return (AdapterView<?>) orders().getView().findViewById(R.id.lv_order);
	}

	private static String cell(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void safetyNoticeWithPictureIsSavedListedAndViewed() throws Exception {
		// With no orders stored, the main view stays hidden.
		assertFalse("empty list shows record-not-found", orders().getView().findViewById(R.id.main).isShown());

		// fromMenu switches to the work-order tab, opens the add button's popup, taps the
		// safety-notice item and starts the screen that tap asked for.
		SafetyNoticeActivity notice = fromMenu(detail, R.id.tv_work_order, R.id.menu_security_order,
				SafetyNoticeActivity.class);
		type(notice, R.id.et_number, "安通-001");
		click(notice, R.id.et_sendto);
		choose(0);
		type(notice, R.id.et_reason, "脚手架未设剪刀撑");
		type(notice, R.id.et_content, "三号楼外脚手架缺剪刀撑");
		type(notice, R.id.et_demands, "三日内补设");
		click(notice, R.id.et_deadline);
		// Months count from 0, so (2030, 0, 15) is 15 January 2030; it is stored as "2030-01-15
		// 00:00:00" and shown as "2030-01-15".
		pickDate(notice, 2030, 0, 15);
		// The gallery picture makes confirm upload a file first; the progress check and the
		// attachment relation below depend on it.
		addFromGallery(notice, image("scaffold"));
		confirm(notice);

		assertEquals("保存成功", dialogTitle());
		assertFalse("upload progress closed", progressShowing());
		// Including "unit" makes the query return the unit's fields, so saved.unit.name can be
		// read instead of only a pointer.
		List<SafetyNotice> notices = all(new Rows<SafetyNotice>() {}, "unit");
		assertEquals(1, notices.size());
		SafetyNotice saved = notices.get(0);
		assertEquals("华建集团", saved.unit.name);
		assertEquals("2030-01-15 00:00:00", saved.deadline.getDate());
		// Attachments are a relation on the notice, so they are read with a related-to query
		// rather than as a field.
		List<Files> files = related(saved, "attachment", new Rows<Files>() {});
		assertEquals(1, files.size());
		assertTrue(files.get(0).url.startsWith("http://"));

		// The list refreshed on order.list.update: the record-not-found view is gone.
		assertTrue(orders().getView().findViewById(R.id.main).isShown());
		assertEquals(1, rows(orderList()));
		View row = row(orderList(), 0);
		assertEquals("安全监理通知书", cell(row, R.id.tv_title));
		assertEquals("三号楼外脚手架缺剪刀撑", cell(row, R.id.tv_content));
		// A newly saved order shows as not yet reviewed.
		assertEquals("未审核", cell(row, R.id.tv_status));

		// A row opens the same notice screen with the hidden confirm button, which marks it
		// read-only.
		row.performClick();
		SafetyNoticeActivity view = next(detail, SafetyNoticeActivity.class);
		assertEquals(View.GONE, view.findViewById(R.id.ibtn_confirm).getVisibility());
		assertEquals("安通-001", text(view, R.id.et_number));
		assertEquals("华建集团", text(view, R.id.et_sendto));
		assertEquals("2030-01-15", text(view, R.id.et_deadline));
		GridView grid = (GridView) view.findViewById(R.id.gridview);
		// One cell means only the saved picture is shown; while editing, the grid also ends with
		// an add cell.
		assertEquals("no add cell when viewing", 1, grid.getAdapter().getCount());
		row(grid, 0).performClick();
		// Tapping the picture starts the image pager with the stored file's URL as the first of
		// its image_urls.
		Intent pager = shadowOf(view).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
		assertEquals(files.get(0).url, pager.getStringArrayExtra("image_urls")[0]);
	}

	@Test
	public void qualityNoticeIsMarkedRectifiedFromItsView() {
		QuanlityNoticeActivity notice = fromMenu(detail, R.id.tv_work_order, R.id.menu_quanlity_order,
				QuanlityNoticeActivity.class);
		type(notice, R.id.et_number, "质通-007");
		click(notice, R.id.et_sendto);
		choose(0);
		type(notice, R.id.et_reason, "钢筋保护层不足");
		type(notice, R.id.et_content, "二层梁钢筋保护层厚度不足");
		type(notice, R.id.et_demands, "返工");
		click(notice, R.id.et_deadline);
		// Month 5 is June.
		pickDate(notice, 2030, 5, 1);
		confirm(notice);
		assertEquals("保存成功", dialogTitle());
		WorkOrder order = all(new Rows<WorkOrder>() {}, null).get(0);
		// The quality notice is stored as type 2, and its rectification state stays unset until
		// someone marks it.
		assertEquals(2, order.type.intValue());
		assertNull(order.rectificationState);

		row(orderList(), 0).performClick();
		QuanlityNoticeActivity view = next(detail, QuanlityNoticeActivity.class);
		assertEquals("二层梁钢筋保护层厚度不足", text(view, R.id.et_content));
		assertEquals(View.VISIBLE, view.findViewById(R.id.layout_operate).getVisibility());
		assertEquals("标记为已整改", text(view, R.id.btn_operate));
		// The operate button asks for confirmation in a dialog, so its confirm button is tapped
		// and the answers run before the title is read.
		click(view, R.id.btn_operate);
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		idle();
		assertEquals("恭喜! 保存成功", dialogTitle());
		assertTrue(all(new Rows<WorkOrder>() {}, null).get(0).rectificationState);

		// Reopening the row shows the stored state: the button now reads that rectification is
		// done.
		row(orderList(), 0).performClick();
		assertEquals("已完成整改", text(next(detail, QuanlityNoticeActivity.class), R.id.btn_operate));
	}

	/** Fills the fields a contact letter and a supervision report share. */
	private void fillLetter(Activity letter, String number, String content) {
		type(letter, R.id.et_number, number);
		click(letter, R.id.et_sendto);
		choose(0);
		type(letter, R.id.et_content, content);
	}

	/**
	 * The three kinds are saved one after another from the same project screen, so the list holds
	 * all three when it is checked.
	 */
	@Test
	public void contactLetterReportAndSuspensionAreSavedListedAndViewed() {
		ContactLetterActivity letter = fromMenu(detail, R.id.tv_work_order, R.id.menu_contact_letter,
				ContactLetterActivity.class);
		fillLetter(letter, "联-003", "请于周五前提交施工方案");
		confirm(letter);
		SupervisionReportActivity report = fromMenu(detail, R.id.tv_work_order, R.id.menu_supervision_report,
				SupervisionReportActivity.class);
		fillLetter(report, "报-001", "本月监理工作情况");
		confirm(report);
		SuspensionActivity suspension = fromMenu(detail, R.id.tv_work_order, R.id.menu_suspension,
				SuspensionActivity.class);
		type(suspension, R.id.et_number, "停-001");
		click(suspension, R.id.et_sendto);
		choose(0);
		click(suspension, R.id.et_stop_date);
		// Month 2 is March, which the view below shows as "2030-03-07".
		pickDate(suspension, 2030, 2, 7);
		type(suspension, R.id.et_part, "五号楼基坑");
		confirm(suspension);

		// Newest first: suspension, report, letter; each row opens its own record read-only.
		assertEquals(3, rows(orderList()));
		assertEquals("停工令", cell(row(orderList(), 0), R.id.tv_title));
		// A suspension row shows "点击查看" where other rows show the order's content.
		assertEquals("点击查看", cell(row(orderList(), 0), R.id.tv_content));
		assertEquals("监理报告", cell(row(orderList(), 1), R.id.tv_title));
		assertEquals("工作联系函", cell(row(orderList(), 2), R.id.tv_title));

		row(orderList(), 0).performClick();
		SuspensionActivity stopped = next(detail, SuspensionActivity.class);
		assertEquals(View.GONE, stopped.findViewById(R.id.ibtn_confirm).getVisibility());
		assertEquals("五号楼基坑", text(stopped, R.id.et_part));
		assertEquals("2030-03-07", text(stopped, R.id.et_stop_date));
		assertEquals("华建集团", text(stopped, R.id.et_sendto));
		row(orderList(), 1).performClick();
		SupervisionReportActivity reported = next(detail, SupervisionReportActivity.class);
		assertEquals("本月监理工作情况", text(reported, R.id.et_content));
		assertEquals("华建集团", text(reported, R.id.et_sendto));
		row(orderList(), 2).performClick();
		assertEquals("联-003", text(next(detail, ContactLetterActivity.class), R.id.et_number));
	}

	@Test
	public void listShowsTenOrdersAPageNewestFirst() {
		// Eleven orders are stored directly. type = i % 5 + 1 spreads them over 1..5 (i=5 gives 1,
		// i=11 gives 2). Only the last, i=11, is marked status 1. It is the newest, so row 0 shows
		// the type-2 title and the reviewed status.
		for (int i = 1; i <= 11; i++) {
			WorkOrder order = new WorkOrder();
			order.type = i % 5 + 1;
			order.status = i == 11 ? 1 : 0;
			order.content = "指令" + i;
			order.date = new BmobDate(new Date());
			order.user = me;
			order.project = project;
			order.recId = "rec" + i;
			TestData.save(context, order);
		}
		// These saves bypass the order screens and the list-update broadcast, so the page is
		// refreshed by hand.
		orders().onRefresh();
		idle();
		// The first load stops at ten rows, so the oldest order is not yet in the list.
		assertEquals(10, rows(orderList()));
		View newest = row(orderList(), 0);
		assertEquals("指令11", cell(newest, R.id.tv_content));
		assertEquals("质量监理通知书", cell(newest, R.id.tv_title));
		assertEquals("已审核", cell(newest, R.id.tv_status));
		// The footer is the last view of the list's own adapter; tapping it loads the next page,
		// which adds the oldest order as row 10.
		loadMore(orderList());
		assertEquals(11, rows(orderList()));
		assertEquals("指令1", cell(row(orderList(), 10), R.id.tv_content));
	}

	@Test
	public void orderScreensRefuseEmptyInputs() {
		SafetyNoticeActivity safety = fromMenu(detail, R.id.tv_work_order, R.id.menu_security_order,
				SafetyNoticeActivity.class);
		// refuses confirms once for each message and fills the field given after it, so six taps
		// here. The deadline is never picked, so the last tap stops at the deadline message.
		refuses(safety, "编号不能为空", R.id.et_number, "接收单位不能为空", R.id.et_sendto, "事由不能为空", R.id.et_reason,
				"通知书内容不能为空", R.id.et_content, "通知书要求不能为空", R.id.et_demands, "请选择整改期限");
		QuanlityNoticeActivity quality = fromMenu(detail, R.id.tv_work_order, R.id.menu_quanlity_order,
				QuanlityNoticeActivity.class);
		refuses(quality, "编号不能为空", R.id.et_number, "接收单位不能为空", R.id.et_sendto, "事由不能为空", R.id.et_reason,
				"通知书内容不能为空", R.id.et_content, "通知书要求不能为空", R.id.et_demands, "请选择整改期限");
		ContactLetterActivity letter = fromMenu(detail, R.id.tv_work_order, R.id.menu_contact_letter,
				ContactLetterActivity.class);
		refuses(letter, "编号不能为空", R.id.et_number, "接收单位不能为空", R.id.et_sendto, "联系函内容不能为空");
		SupervisionReportActivity report = fromMenu(detail, R.id.tv_work_order, R.id.menu_supervision_report,
				SupervisionReportActivity.class);
		refuses(report, "编号不能为空", R.id.et_number, "报告接收方不能为空", R.id.et_sendto, "监理报告内容不能为空");
		SuspensionActivity suspension = fromMenu(detail, R.id.tv_work_order, R.id.menu_suspension,
				SuspensionActivity.class);
		refuses(suspension, "编号不能为空", R.id.et_number, "停工令接收方不能为空", R.id.et_sendto, "请选择停工时间",
				R.id.et_stop_date, "请填写停工部位");
		// No refused form stored anything.
		assertEquals(0, all(new Rows<WorkOrder>() {}, null).size());
	}

	@Test
	public void orderOfAProjectMissingFromTheStoreIsNotSaved() {
		// A project id that matches no stored project, and no project name, so saving has no
		// project to use.
		Intent intent = new Intent(context, ContactLetterActivity.class).putExtra("ProjectId", "gone");
		ContactLetterActivity letter = start(ContactLetterActivity.class, intent);
		fillLetter(letter, "联-009", "内容");
		confirm(letter);
		// The failure dialog appears and nothing is stored.
		assertEquals("保存失败", dialogTitle());
		assertEquals(0, all(new Rows<WorkOrder>() {}, null).size());
	}
}
