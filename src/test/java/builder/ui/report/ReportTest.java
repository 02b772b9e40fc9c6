/*
 * Exercises the report page of the project detail screen, reached through the inherited
 * openProject, page, start and text helpers. Important reports are added through
 * ImportantReportActivity with a date, matter, content and photo. Each is then read back both from
 * the store and from the page's list, and a saved one reopens read-only. The approach and
 * completion reports each have a submit form. That form hides once a report exists, both right
 * after submitting and when the project is opened again. The completion test also takes the
 * network down to show that a failed save keeps the form.
 */
package builder.ui.report;

import static builder.ui.daily.DailyData.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import builder.TestData;
import builder.bean.report.ApproachReport;
import builder.bean.report.CompletionReport;
import builder.bean.report.ImportantReport;
import builder.ui.daily.DailyData;
import builder.ui.order.Screens;
import builder.ui.project.ProjectDetailActivity;
import builder.view.PictureLayout;

import buider.bean.project.Files;

import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobRelation;

import com.lorrabex.GlobalVar;
import com.solsalio.kl.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The project's reports (page 2 of ProjectDetailActivity, ImportantReportActivity): important
 * reports added and viewed, the approach and the completion report each submitted once.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest extends DailyData.OnProject {
	/** Opens the project on its report page and returns the page's view. */
	private ProjectDetailActivity openReports() {
		// The tv_important_report id picks the page that openProject lands on.
		return openProject(R.id.tv_important_report);
	}

	/** The report page's view (the pager's tabs hold an id of the same name). */
	private static View page(ProjectDetailActivity activity) {
		return page(activity, ReportFragment.class);
	}

	private static void tap(View page, int id) {
		// The idle lets work queued by the click, such as dialogs and saves, finish before the
		// caller asserts.
		page.findViewById(id).performClick();
		TestData.idle();
	}

	@Test
	public void managerAddsAnImportantReportWithAPicture() throws Exception {
		ProjectDetailActivity project = openReports();
		// The add button lives on the detail activity, not on the report page.
		project.findViewById(R.id.ibtn_add).performClick();
		ImportantReportActivity add = start(project, ImportantReportActivity.class);
		assertEquals("重要信息上报", text(add, R.id.tv_title));
		// The date field starts at today.
		assertEquals(day(0), text(add, R.id.et_date));

		add.findViewById(R.id.et_date).performClick();
		// Tapping the field opens the picker, and yesterday is chosen so the saved date differs
		// from the default.
		DailyData.pickDate(add, day(-1));
		((EditText) add.findViewById(R.id.et_report_matter)).setText("塔吊基础沉降");
		((EditText) add.findViewById(R.id.et_report_content)).setText("塔吊基础东北角沉降2cm，已停用");
		DailyData.takePhoto(add, (PictureLayout) add.findViewById(R.id.layout_picture));
		add.findViewById(R.id.ibtn_confirm).performClick();
		TestData.idle();

		// The photo upload must have ended before the save is checked.
		assertFalse(DailyData.uploading());
		assertEquals("保存成功", DailyData.alert().getTitleText());
		// The anonymous subclass keeps ImportantReport as a type argument that is readable at
		// runtime. A plain new Rows<ImportantReport>() would erase it.
		List<ImportantReport> rows = Screens.all(new Screens.Rows<ImportantReport>() {
		}, null);
		assertEquals(1, rows.size());
		ImportantReport saved = rows.get(0);
		// The stored date is the picked day with a zero time part.
		assertEquals(day(-1) + " 00:00:00", saved.date.getDate());
		assertEquals("塔吊基础沉降", saved.matter);
		// A new important report is saved with status 0.
		assertEquals(Integer.valueOf(0), saved.status);
		assertEquals(1, DailyData.attachment(context, saved).size());

		ListView list = (ListView) page(project).findViewById(R.id.lv_report);
		// The page's list already shows the new report before the success alert is confirmed.
		assertEquals(1, DailyData.adapter(list).getCount());
		assertEquals("塔吊基础东北角沉降2cm，已停用", text(DailyData.row(list, 0), R.id.tv_content));
		DailyData.confirm();
		// Confirming the success alert closes the add screen.
		assertTrue(add.isFinishing());
	}

	@Test
	public void anImportantReportOpensReadOnly() throws Exception {
		Files photo = DailyData.picture(context, bob, "http://localhost/M00/03/crane.jpg");
		ImportantReport report = new ImportantReport();
		// The date is parsed with the same YMD_FORMAT the screen shows, so day(-2) must come back
		// unchanged.
		report.date = new BmobDate(GlobalVar.YMD_FORMAT.parse(day(-2)));
		report.matter = "塔吊基础沉降";
		report.content = "已停用待查";
		report.status = 0;
		report.user = bob;
		report.project = project;
		report.attachment = new BmobRelation();
		// The photo is linked through the attachment relation, which the view screen reads to show
		// its picture.
		report.attachment.add(photo);
		TestData.save(context, report);

		ProjectDetailActivity project = openReports();
		DailyData.row((ListView) page(project).findViewById(R.id.lv_report), 0).performClick();
		ImportantReportActivity view = start(project, ImportantReportActivity.class);

		assertEquals(day(-2), text(view, R.id.et_date));
		assertEquals("塔吊基础沉降", text(view, R.id.et_report_matter));
		assertEquals("已停用待查", text(view, R.id.et_report_content));
		// Read-only means there is no confirm button and the fields cannot take focus.
		assertEquals(View.GONE, view.findViewById(R.id.ibtn_confirm).getVisibility());
		assertFalse(view.findViewById(R.id.et_report_matter).isFocusable());
		PictureLayout pictures = (PictureLayout) view.findViewById(R.id.layout_picture);
		assertEquals(1, pictures.getPictures().size());
		// The picture grid shows the stored URL, not a local path.
		assertEquals("http://localhost/M00/03/crane.jpg", pictures.getPictures().get(0));
	}

	@Test
	public void approachReportIsSubmittedOnce() {
		ProjectDetailActivity activity = openReports();
		View page = page(activity);
		tap(page, R.id.tv_approach_report);
		// The submit form shows only while the project has no approach report.
		assertEquals(View.VISIBLE, page.findViewById(R.id.ll_submit_approach).getVisibility());
		assertEquals(day(0), text(page, R.id.et_approach_date));

		page.findViewById(R.id.et_approach_date).performClick();
		DailyData.pickDate(activity, day(-10));
		// The content arrives prefilled.
		assertTrue(text(page, R.id.et_approach_content).contains("进场"));
		tap(page, R.id.btn_submit_approach);
		// Submitting first asks for confirmation; only confirming saves.
		assertEquals("确定要提交进场报告吗?", DailyData.alert().getTitleText());
		DailyData.confirm();

		assertEquals("提交成功", DailyData.alert().getTitleText());
		// The form hides as soon as the save succeeds.
		assertEquals(View.GONE, page.findViewById(R.id.ll_submit_approach).getVisibility());
		List<ApproachReport> rows = Screens.all(new Screens.Rows<ApproachReport>() {
		}, null);
		assertEquals(1, rows.size());
		assertEquals(day(-10) + " 00:00:00", rows.get(0).date.getDate());

		// Opened again, the project shows its report and offers no second one.
		page = page(openReports());
		tap(page, R.id.tv_approach_report);
		assertEquals(day(-10), text(page, R.id.et_approach_date));
		assertEquals(View.GONE, page.findViewById(R.id.ll_submit_approach).getVisibility());
		// With no click listener, the date can no longer be picked.
		assertFalse(page.findViewById(R.id.et_approach_date).hasOnClickListeners());
	}

	@Test
	public void completionReportIsSubmittedOnce() {
		View page = page(openReports());
		tap(page, R.id.tv_completion_report);
		assertEquals(View.VISIBLE, page.findViewById(R.id.ll_submit_completion).getVisibility());
		assertEquals(day(0), text(page, R.id.et_completion_date));
		// Before any report exists, the cashed-case field can be edited.
		assertTrue(page.findViewById(R.id.et_cashed_case).isFocusable());

		((EditText) page.findViewById(R.id.et_cashed_case)).setText("合同约定内容已全部兑现");
		// Offline, the save fails: the user is told, and the form stays for another try.
		TestData.network(context, false);
		tap(page, R.id.btn_submit_completion);
		DailyData.confirm();
		assertEquals("保存出错啦   （*+﹏+*）", DailyData.alert().getTitleText());
		// The form stays visible after the failure, ready for another try.
		assertEquals(View.VISIBLE, page.findViewById(R.id.ll_submit_completion).getVisibility());
		// The network must come back before the retry, or the retry fails too.
		TestData.network(context, true);

		tap(page, R.id.btn_submit_completion);
		DailyData.confirm();

		assertEquals("提交成功", DailyData.alert().getTitleText());
		assertEquals(View.GONE, page.findViewById(R.id.ll_submit_completion).getVisibility());
		assertFalse(page.findViewById(R.id.et_cashed_case).isFocusable());
		List<CompletionReport> rows = Screens.all(new Screens.Rows<CompletionReport>() {
		}, null);
		// Exactly one row exists, so the failed attempt left nothing behind.
		assertEquals(1, rows.size());
		assertEquals("合同约定内容已全部兑现", rows.get(0).cashedCase);

		page = page(openReports());
		tap(page, R.id.tv_completion_report);
		// The date shown comes from the stored report, submitted today.
		assertEquals(day(0), text(page, R.id.et_completion_date));
		assertEquals("合同约定内容已全部兑现", text(page, R.id.et_cashed_case));
		assertEquals(View.GONE, page.findViewById(R.id.ll_submit_completion).getVisibility());
		assertFalse(page.findViewById(R.id.et_cashed_case).isFocusable());
	}
}
