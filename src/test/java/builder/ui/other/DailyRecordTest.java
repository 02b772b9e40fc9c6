/*
 * Tests of the project page's daily menu records under Robolectric. setUp stores a project with
 * one unit and the lookup data the forms fill themselves from: material rolls, categories and file
 * names, acceptance categories and files, and an outside contact. It then opens the project
 * screen. Most record tests create a record from the menu, may try confirm once offline, then save
 * through saves. That helper checks the dialog, the update broadcast and today's audit row. The
 * same record is then opened read-only through viewed and for change through audited and edits.
 * The refusal test walks each form's checks in order and ends with no audit row stored.
 */
package builder.ui.other;

import static builder.TestData.idle;
import static builder.ui.order.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import buider.bean.project.DailyAudit;
import buider.bean.project.Files;
import buider.bean.project.MaterialCategory;
import buider.bean.project.MaterialFileName;
import buider.bean.project.MaterialRoll;
import buider.bean.project.Project;
import buider.bean.project.ProjectExternal;
import buider.bean.project.ProjectUnit;
import buider.bean.project.SampleFile;
import buider.bean.project.WorkAcceptanceCategory;
import buider.bean.project.WorkAcceptanceFile;
import builder.TestData;
import builder.bean.daily.Inspection;
import builder.bean.daily.LeaderExamination;
import builder.bean.daily.Material;
import builder.bean.daily.Meeting;
import builder.bean.daily.Receipt;
import builder.bean.daily.Sample;
import builder.bean.daily.Site;
import builder.bean.daily.SpotCheck;
import builder.bean.daily.Training;
import builder.bean.daily.WorkAcceptance;
import builder.ui.common.ProjectOtherStaffPickerActivity;
import builder.ui.daily.audit.DailyAuditFragment;
import builder.ui.daily.audit.ProjectAuditActivity;
import builder.ui.project.ProjectDetailActivity;
import builder.utils.DateUtils;
import cn.bmob.v3.server.BmobServer;

import com.lorrabex.bean.User;
import com.solsalio.kl.R;

/**
 * The ten records of the daily menu: each created from the project's daily menu, opened from
 * today's log (read-only) and from the audit screen (to change), with the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyRecordTest {
	private Context context;
	private User me;
	private Project project;
	/**
	 * The project screen that create and viewed start from; it stays open for the whole test.
	 */
	private ProjectDetailActivity detail;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Signed in as "lisi"; the spot check's text message is expected to start with this name.
		me = TestData.signIn(context, "lisi");
		project = new Project();
		project.name = "城南小学";
		project.manager = me;
		TestData.save(context, project);
		// The only unit; the receipt and spot check unit pickers list it first, so their choose(0)
		// selects "城建一公司".
		ProjectUnit unit = new ProjectUnit();
		unit.project = project;
		unit.name = "城建一公司";
		unit.type = 1;
		TestData.save(context, unit);
		// The first roll has one category with one file name, so a new material form opens filled
		// with "质量文件" and "钢筋进场报验单".
		MaterialRoll quality = roll("质量文件");
		MaterialCategory arrival = new MaterialCategory();
		arrival.name = "进场验收";
		arrival.roll = quality;
		TestData.save(context, arrival);
		MaterialFileName file = new MaterialFileName();
		file.name = "钢筋进场报验单";
		file.category = arrival;
		TestData.save(context, file);
		// The second roll's only category has no file names, so choosing roll 1 leaves the file
		// name empty; the refusal test relies on this.
		MaterialCategory checks = new MaterialCategory();
		checks.name = "安全检查";
		checks.roll = roll("安全文件");
		TestData.save(context, checks);
		// "分部工程" gets one file and "单位工程" none: the acceptance form opens on the first, and
		// choosing item 1 shows an empty file list.
		WorkAcceptanceFile base = new WorkAcceptanceFile();
		base.category = acceptanceCategory("分部工程");
		base.name = "地基与基础验收记录";
		TestData.save(context, base);
		acceptanceCategory("单位工程");
		// The outside contact the spot check's send-to picker lists; his phone is where the text
		// message must go.
		ProjectExternal wang = new ProjectExternal();
		wang.name = "王工";
		wang.tel = "13800000000";
		wang.project = project;
		wang.projectUnit = unit;
		TestData.save(context, wang);
		detail = openProject(project);
	}

	/**
	 * Returns what TestData.save returns, so the caller holds the stored roll to point categories
	 * at.
	 */
	private MaterialRoll roll(String name) {
		MaterialRoll roll = new MaterialRoll();
		roll.name = name;
		return TestData.save(context, roll);
	}

	private WorkAcceptanceCategory acceptanceCategory(String name) {
		WorkAcceptanceCategory category = new WorkAcceptanceCategory();
		category.name = name;
		return TestData.save(context, category);
	}

	/**
	 * Not called in setUp, so each sample test decides whether any sample file exists when the
	 * form opens.
	 */
	private void sampleFile(String name) {
		SampleFile file = new SampleFile();
		file.name = name;
		TestData.save(context, file);
	}

	private <T extends Activity> T create(int menuId, Class<T> cls) {
		return fromMenu(detail, R.id.tv_daily, menuId, cls);
	}

	/** Confirms a new record: its success dialog, today's log back to "waiting", the log told. */
	private void saves(Activity record, String title) {
		// Each test saves one record, so exactly one audit row must exist. It is today's, with the
		// time removed from its date, and has status 0. The count of one also shows that an
		// earlier offline attempt stored nothing.
		confirm(record);
		assertEquals(title, dialogTitle());
		assertTrue(broadcast("builder.daily.dynamic.update"));
		List<DailyAudit> audits = all(new Rows<DailyAudit>() {}, null);
		assertEquals(1, audits.size());
		assertEquals(0, audits.get(0).status.intValue());
		assertEquals(DateUtils.getDateOfToday(), DateUtils.removeHms(audits.get(0).date.getDate()));
	}

	/** Confirmed offline, a new record is not saved: the user is told, and the form stays. */
	private void failsOffline(Activity record) {
		// Network is off only for this one confirm and is turned back on, so the later saves go
		// through from the same form.
		TestData.network(context, false);
		confirm(record);
		// String.valueOf keeps the check from failing on a null toast text; it then simply does
		// not match.
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("保存发生错误"));
		assertFalse(record.isFinishing());
		TestData.network(context, true);
	}

	/** The record on today's log of the project's daily page, opened as the log opens it. */
	private <T extends Activity> T viewed(Class<T> cls) {
		// Row 0 of today's log on the project's daily page holds the single record the test saved.
		row((AdapterView<?>) detail.findViewById(R.id.lv_other), 0).performClick();
		T record = next(detail, cls);
		assertEquals(View.GONE, record.findViewById(R.id.ibtn_confirm).getVisibility());
		return record;
	}

	/** The record on today's log in the project's audit screen, opened there to be changed. */
	private <T extends Activity> T audited(Class<T> cls) {
		// The audit screen takes the same project extras as the project screen.
		ProjectAuditActivity audit = start(ProjectAuditActivity.class,
				new Intent().putExtra("ProjectId", project.getObjectId()).putExtra("ProjectName", project.name));
		View page = null;
		// If no DailyAuditFragment is found, page stays null and the lookups below fail.
		for (Fragment f : audit.getSupportFragmentManager().getFragments()) {
			if (f instanceof DailyAuditFragment) {
				page = f.getView();
			}
		}
		AdapterView<?> days = (AdapterView<?>) page.findViewById(R.id.listview);
		// The test relies on today's log sitting at position 1 of the day list; the click loads
		// that day's records into lv_other.
		days.performItemClick(null, 1, 0);
		idle();
		row((AdapterView<?>) page.findViewById(R.id.lv_other), 0).performClick();
		T record = next(audit, cls);
		// Opened from the audit screen, the confirm button is visible, so the record can be
		// changed and saved again.
		assertEquals(View.VISIBLE, record.findViewById(R.id.ibtn_confirm).getVisibility());
		return record;
	}

	/**
	 * Confirming a change shows its own title; unlike saves, no new audit row is checked.
	 */
	private void edits(Activity record, String title) {
		confirm(record);
		assertEquals(title, dialogTitle());
	}

	@Test
	public void materialIsSignedViewedAndChanged() {
		MaterialActivity material = create(R.id.menu_material, MaterialActivity.class);
		assertEquals("质量文件", text(material, R.id.et_roll));
		assertEquals("钢筋进场报验单", text(material, R.id.et_filename));
		type(material, R.id.et_title, "钢筋进场报验");
		type(material, R.id.et_fileno, "ZL-01");
		// The form was filled from setUp's first roll, category and file name, so only the title
		// and number are typed.
		saves(material, "恭喜! 资料签署保存成功");
		// The includes load the category and file objects so their names can be compared.
		Material saved = all(new Rows<Material>() {}, "roll,categoryName,File").get(0);
		assertEquals("进场验收", saved.categoryName.name);
		assertEquals("钢筋进场报验单", saved.File.name);
		assertEquals(me.getObjectId(), saved.user.getObjectId());

		MaterialActivity view = viewed(MaterialActivity.class);
		assertEquals("ZL-01", text(view, R.id.et_fileno));
		assertEquals("质量文件", text(view, R.id.et_roll));
		// The read-only view keeps the title from taking input.
		assertFalse(view.findViewById(R.id.et_title).isFocusable());

		MaterialActivity change = audited(MaterialActivity.class);
		type(change, R.id.et_title, "钢筋进场报验（补）");
		edits(change, "恭喜! 资料签署修改成功");
		saved = all(new Rows<Material>() {}, "File").get(0);
		assertEquals("钢筋进场报验（补）", saved.title);
		// Changing the title keeps the file the record points to.
		assertEquals("钢筋进场报验单", saved.File.name);
	}

	@Test
	public void meetingKeepsItsTypeWhenChanged() {
		MeetingActivity meeting = create(R.id.menu_meeting, MeetingActivity.class);
		click(meeting, R.id.et_type);
		// Item 1 of the type list fills the subject itself, and it is stored as type 2, shown as
		// "监理例会".
		choose(1);
		assertEquals("工程进度、质量、安全及协调事项", text(meeting, R.id.et_subject));
		click(meeting, R.id.et_meeting_time);
		pickNow();
		// addUser adds the first staff member, who is the signed-in user here, so the attendee
		// relation holds that user.
		addUser(meeting, R.id.layout_attendee);
		failsOffline(meeting);

		saves(meeting, "恭喜! 会议保存成功");
		Meeting saved = all(new Rows<Meeting>() {}, null).get(0);
		assertEquals(2, (int) saved.type);
		assertEquals(me.getObjectId(), related(saved, "attendee", new Rows<User>() {}).get(0).getObjectId());

		assertEquals("监理例会", text(viewed(MeetingActivity.class), R.id.et_type));

		MeetingActivity change = audited(MeetingActivity.class);
		type(change, R.id.et_subject, "第二次监理例会");
		edits(change, "恭喜! 会议修改成功");
		saved = all(new Rows<Meeting>() {}, null).get(0);
		assertEquals("第二次监理例会", saved.subject);
		// The change keeps the stored type 2 instead of resetting it.
		assertEquals(2, (int) saved.type);
	}

	@Test
	public void trainingKeepsItsTypeWhenChanged() {
		TrainingActivity training = create(R.id.menu_training, TrainingActivity.class);
		click(training, R.id.et_type);
		// Item 2 of the training types is stored as 3 and shown as "外出培训".
		choose(2);
		type(training, R.id.et_place, "市建设培训中心");
		type(training, R.id.et_training_content, "深基坑安全");
		addUser(training, R.id.layout_attendee);
		failsOffline(training);

		saves(training, "恭喜! 培训记录保存成功");
		assertEquals(3, (int) all(new Rows<Training>() {}, null).get(0).type);

		assertEquals("外出培训", text(viewed(TrainingActivity.class), R.id.et_type));

		TrainingActivity change = audited(TrainingActivity.class);
		type(change, R.id.et_place, "项目部会议室");
		edits(change, "恭喜! 培训修改成功");
		Training saved = all(new Rows<Training>() {}, null).get(0);
		assertEquals("项目部会议室", saved.place);
		assertEquals(3, (int) saved.type);
	}

	@Test
	public void superiorInspectionIsSavedViewedAndChanged() {
		SuperiorInspectionActivity inspection = create(R.id.menu_leader_examine, SuperiorInspectionActivity.class);
		type(inspection, R.id.et_unit, "市质监站");
		type(inspection, R.id.et_duty, "站长");
		type(inspection, R.id.et_checker, "赵站长");
		type(inspection, R.id.et_examination_content, "主体结构质量");
		addUser(inspection, R.id.layout_accompany);
		failsOffline(inspection);

		saves(inspection, "恭喜! 上级检查记录保存成功");
		LeaderExamination saved = all(new Rows<LeaderExamination>() {}, null).get(0);
		assertEquals("市质监站", saved.unit);
		// The accompanying person is kept in a relation, so it is counted with a related-to query.
		assertEquals(1, related(saved, "accompany", new Rows<User>() {}).size());

		SuperiorInspectionActivity view = viewed(SuperiorInspectionActivity.class);
		assertEquals("赵站长", text(view, R.id.et_checker));
		assertTrue(view.findViewById(R.id.layout_accompany).isShown());

		SuperiorInspectionActivity change = audited(SuperiorInspectionActivity.class);
		type(change, R.id.et_checker, "钱副站长");
		edits(change, "恭喜! 上级检查修改成功");
		assertEquals("钱副站长", all(new Rows<LeaderExamination>() {}, null).get(0).checker);
	}

	@Test
	public void workAcceptanceIsSavedViewedAndChanged() {
		WorkAcceptanceActivity acceptance = create(R.id.menu_acceptance, WorkAcceptanceActivity.class);
		// The form opens on the first category and its single file from setUp.
		assertEquals("地基与基础验收记录", text(acceptance, R.id.et_filename));
		type(acceptance, R.id.et_part, "基础");
		type(acceptance, R.id.et_surface_identity, "合格");
		addUser(acceptance, R.id.layout_acceptor);
		failsOffline(acceptance);

		saves(acceptance, "恭喜! 工程验收保存成功");
		// Includes load both pointed-to objects so their names can be compared.
		WorkAcceptance saved = all(new Rows<WorkAcceptance>() {}, "category,filename").get(0);
		assertEquals("分部工程", saved.category.name);
		assertEquals("地基与基础验收记录", saved.filename.name);

		WorkAcceptanceActivity view = viewed(WorkAcceptanceActivity.class);
		assertEquals("合格", text(view, R.id.et_surface_identity));
		assertEquals("分部工程", text(view, R.id.et_category));

		WorkAcceptanceActivity change = audited(WorkAcceptanceActivity.class);
		type(change, R.id.et_part, "基础及地下室");
		edits(change, "恭喜! 工程验收修改成功");
		assertEquals("基础及地下室", all(new Rows<WorkAcceptance>() {}, null).get(0).part);
	}

	@Test
	public void acceptanceCategoryWithoutFilesOffersNoFileNames() {
		WorkAcceptanceActivity acceptance = create(R.id.menu_acceptance, WorkAcceptanceActivity.class);
		click(acceptance, R.id.et_category);
		// Item 1 is "单位工程", which has no files, so the file name clears and its picker offers no
		// items.
		choose(1);
		assertEquals("", text(acceptance, R.id.et_filename));
		click(acceptance, R.id.et_filename);
		assertEquals(0, items().length);
	}

	@Test
	public void siteIsSavedViewedAndChanged() {
		SiteActivity site = create(R.id.menu_site, SiteActivity.class);
		// Both times take the picker's current time, so the stored start date is today.
		click(site, R.id.et_start_date);
		pickNow();
		click(site, R.id.et_end_date);
		pickNow();
		type(site, R.id.et_position, "三层楼板浇筑");
		addUser(site, R.id.layout_supervisor);
		failsOffline(site);

		saves(site, "恭喜! 旁站记录保存成功");
		Site saved = all(new Rows<Site>() {}, null).get(0);
		assertEquals(DateUtils.getDateOfToday(), DateUtils.removeHms(saved.startDate.getDate()));
		assertEquals(1, related(saved, "supervisor", new Rows<User>() {}).size());

		assertEquals("三层楼板浇筑", text(viewed(SiteActivity.class), R.id.et_position));

		SiteActivity change = audited(SiteActivity.class);
		type(change, R.id.et_remark, "浇筑连续");
		edits(change, "恭喜! 旁站修改成功");
		assertEquals("浇筑连续", all(new Rows<Site>() {}, null).get(0).remark);
	}

	@Test
	public void sampleIsSavedViewedAndChanged() {
		// Stored before the screen opens, so the form starts with this file.
		sampleFile("钢筋");
		SampleActivity sample = create(R.id.menu_sample, SampleActivity.class);
		assertEquals("钢筋", text(sample, R.id.et_filename));
		click(sample, R.id.et_date);
		pickNow();
		click(sample, R.id.et_pass);
		// Item 1 of the verdict list is stored as 1 and shown as "通过".
		choose(1);
		// Typed as text and stored as the number 20.
		type(sample, R.id.et_quantity, "20");
		type(sample, R.id.et_unit, "吨");

		saves(sample, "恭喜! 材料进场记录保存成功");
		Sample saved = all(new Rows<Sample>() {}, "filename").get(0);
		assertEquals(1, saved.pass.intValue());
		assertEquals(20, saved.quantity.intValue());
		assertEquals("钢筋", saved.filename.name);

		assertEquals("通过", text(viewed(SampleActivity.class), R.id.et_pass));

		SampleActivity change = audited(SampleActivity.class);
		type(change, R.id.et_quantity, "25");
		edits(change, "恭喜! 材料进场修改成功");
		assertEquals(25, all(new Rows<Sample>() {}, null).get(0).quantity.intValue());
	}

	@Test
	public void inspectionWithPictureIsSavedViewedAndChanged() throws Exception {
		InspectionActivity inspection = create(R.id.menu_inspection, InspectionActivity.class);
		type(inspection, R.id.et_position, "二号楼");
		type(inspection, R.id.et_question, "模板支撑间距过大");
		type(inspection, R.id.et_solution, "已要求加密");
		// Tried offline before the picture is added, so the failed attempt has no upload to make.
		failsOffline(inspection);
		addFromGallery(inspection, image("formwork"));

		saves(inspection, "恭喜! 巡视检查记录保存成功");
		// The upload's progress dialog is closed once the save has finished.
		assertFalse(progressShowing());
		Inspection saved = all(new Rows<Inspection>() {}, null).get(0);
		List<Files> files = related(saved, "attachment", new Rows<Files>() {});
		assertEquals(1, files.size());

		InspectionActivity view = viewed(InspectionActivity.class);
		assertEquals("模板支撑间距过大", text(view, R.id.et_question));
		GridView grid = (GridView) view.findViewById(R.id.layout_picture).findViewById(R.id.gridview);
		assertEquals(1, grid.getAdapter().getCount());
		// In the read-only view, the grid's only item is the stored file's URL, with no add cell.
		assertEquals(files.get(0).url, grid.getAdapter().getItem(0));

		InspectionActivity change = audited(InspectionActivity.class);
		type(change, R.id.et_solution, "已加密并复查");
		edits(change, "恭喜! 巡视检查修改成功");
		assertEquals("已加密并复查", all(new Rows<Inspection>() {}, null).get(0).solution);
	}

	@Test
	public void receiptIsSavedViewedAndChanged() {
		ReceiptActivity receipt = create(R.id.menu_receipt, ReceiptActivity.class);
		// fill taps the non-typing date field and picks today or now in whichever picker opens.
		fill(receipt, R.id.et_date);
		type(receipt, R.id.et_receipt_title, "关于加强汛期安全的通知");
		type(receipt, R.id.et_number, "建安〔2024〕5号");
		click(receipt, R.id.et_unit);
		choose(0);
		failsOffline(receipt);

		saves(receipt, "恭喜! 收文记录保存成功");
		assertEquals("城建一公司", all(new Rows<Receipt>() {}, "unit").get(0).unit.name);

		assertEquals("城建一公司", text(viewed(ReceiptActivity.class), R.id.et_unit));

		ReceiptActivity change = audited(ReceiptActivity.class);
		type(change, R.id.et_number, "建安〔2024〕6号");
		edits(change, "恭喜! 收文修改成功");
		assertEquals("建安〔2024〕6号", all(new Rows<Receipt>() {}, null).get(0).number);
	}

	@Test
	public void spotCheckWithPictureIsSavedAndTextedToTheChosenStaff() throws Exception {
		SpotCheckActivity check = create(R.id.menu_spot_check, SpotCheckActivity.class);
		fill(check, R.id.et_date);
		click(check, R.id.et_contract_unit);
		choose(0);
		type(check, R.id.et_inspection_item, "钢筋间距");
		type(check, R.id.et_situation, "抽查10处");
		type(check, R.id.et_inspection_result, "合格");
		type(check, R.id.et_suggestion, "无");
		click(check, R.id.et_sendto);
		// The send-to field asks for the staff picker by result; the test starts the picker with
		// that intent and ticks row 0, the outside contact. It then hands the picker's result code
		// and data back to the form.
		ShadowActivity.IntentForResult request = shadowOf(check).getNextStartedActivityForResult();
		ProjectOtherStaffPickerActivity picker = start(ProjectOtherStaffPickerActivity.class, request.intent);
		row((AdapterView<?>) picker.findViewById(R.id.listview), 0).performClick();
		confirm(picker);
		shadowOf(check).receiveResult(request.intent, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		// The field shows the picked name followed by a space.
		assertEquals("王工 ", text(check, R.id.et_sendto));
		failsOffline(check);
		// The camera path copies the test image to the file the form asked for.
		addFromCamera(check, image("rebar"));

		saves(check, "恭喜! 抽检记录保存成功");

		assertFalse(progressShowing());
		SpotCheck saved = all(new Rows<SpotCheck>() {}, "contractUnit").get(0);
		assertEquals("城建一公司", saved.contractUnit.name);
		assertEquals(1, related(saved, "attachment", new Rows<Files>() {}).size());
		// Sent messages are read back from the in-process server's "SMS" table: one message to the
		// picked contact's phone, naming the signed-in user.
		List<JSONObject> outbox = BmobServer.findAll("SMS");
		assertEquals(1, outbox.size());
		assertEquals("13800000000", outbox.get(0).getString("mobile"));
		assertTrue(outbox.get(0).getString("content").startsWith("lisi") && outbox.get(0).getString("content").endsWith("添加了抽检"));

		assertEquals("钢筋间距", text(viewed(SpotCheckActivity.class), R.id.et_inspection_item));

		SpotCheckActivity change = audited(SpotCheckActivity.class);
		type(change, R.id.et_suggestion, "继续保持");
		edits(change, "恭喜! 抽检记录修改成功");
		assertEquals("继续保持", all(new Rows<SpotCheck>() {}, null).get(0).suggestion);
	}

	@Test
	public void recordScreensRefuseEmptyInputs() {
		MaterialActivity material = create(R.id.menu_material, MaterialActivity.class);
		// Choosing roll 1 leaves the file name empty, so the first confirm stops there; the
		// Runnable restores roll 0 to fill it again.
		click(material, R.id.et_roll);
		choose(1);
		refuses(material, "文件名不能为空", new Runnable() {
			@Override
			public void run() {
				click(material, R.id.et_roll);
				choose(0);
			}
		}, "文件编号不能为空");
		final MeetingActivity meeting = create(R.id.menu_meeting, MeetingActivity.class);
		refuses(meeting, "请选择会议类别", R.id.et_type, "会议时间不能为空", R.id.et_meeting_time, "会议议题不能为空",
				R.id.et_subject, "请至少选择一位参会人");
		TrainingActivity training = create(R.id.menu_training, TrainingActivity.class);
		refuses(training, "请选择培训类别", R.id.et_type, "培训地点不能为空", R.id.et_place, "培训内容不能为空",
				R.id.et_training_content, "请至少选择一位参加人员");
		SuperiorInspectionActivity superior = create(R.id.menu_leader_examine, SuperiorInspectionActivity.class);
		refuses(superior, "检查员姓名不能为空", R.id.et_checker, "检查内容不能为空");
		final WorkAcceptanceActivity acceptance = create(R.id.menu_acceptance, WorkAcceptanceActivity.class);
		// Category 1 has no files, so after the other checks pass, the form still asks for
		// category and file name.
		click(acceptance, R.id.et_category);
		choose(1);
		refuses(acceptance, "部位不能为空", R.id.et_part, "验收结论不能为空", R.id.et_surface_identity, "请至少选择一名验收人员",
				new Runnable() {
					@Override
					public void run() {
						addUser(acceptance, R.id.layout_acceptor);
					}
				}, "请选择文件分类和文件名称");
		final SiteActivity site = create(R.id.menu_site, SiteActivity.class);
		// Filling only the start date leaves the end date empty, so the same message comes again.
		refuses(site, "工序/部位不能为空", R.id.et_position, "请至少选择一位旁站监理人员", new Runnable() {
			@Override
			public void run() {
				addUser(site, R.id.layout_supervisor);
			}
		}, "请选择旁站记录的开始和结束时间", R.id.et_start_date, "请选择旁站记录的开始和结束时间");
		SampleActivity noFiles = create(R.id.menu_sample, SampleActivity.class);
		// With no sample file stored, the form refuses with the file category message.
		refuses(noFiles, "请选择日期", R.id.et_date, "请选择文件分类");
		// Storing one file makes the next form open with it, so that form reaches the verdict and
		// quantity checks.
		sampleFile("水泥");
		SampleActivity sample = create(R.id.menu_sample, SampleActivity.class);
		fill(sample, R.id.et_date);
		// Only the quantity is filled, so the unit is still empty and the same message is shown
		// again.
		refuses(sample, "请选择取样验收结论", R.id.et_pass, "请填写数量和单位信息", R.id.et_quantity, "请填写数量和单位信息");
		InspectionActivity inspection = create(R.id.menu_inspection, InspectionActivity.class);
		refuses(inspection, "巡视检查部位不能为空", R.id.et_position, "发现问题不能为空");
		ReceiptActivity receipt = create(R.id.menu_receipt, ReceiptActivity.class);
		refuses(receipt, "收文的标题不能为空", R.id.et_receipt_title, "编号不能为空", R.id.et_number, "收文日期不能为空");
		SpotCheckActivity check = create(R.id.menu_spot_check, SpotCheckActivity.class);
		refuses(check, "抽检项目不能为空", R.id.et_inspection_item, "抽检情况不能为空", R.id.et_situation, "抽检结果不能为空",
				R.id.et_inspection_result, "处理意见不能为空");
		// None of the refused forms stored a record, so no audit row exists.
		assertTrue(all(new Rows<DailyAudit>() {}, null).isEmpty());
	}
}
