/*
 * Exercises the construction and security entry screens under Robolectric. Each test seeds rows
 * and opens the project. It then reaches an entry through the add button's popup menu or by
 * tapping a log row, and follows the started intent with start(). Entries are filled through text
 * fields, quick-phrase popups and DailyData.takePhoto, then saved with the confirm button. Results
 * are checked in the rows read back through FlowData.find and in the project screen's log, which
 * refreshes behind the entry. Another signed-in user sees the same entry with its inputs hidden or
 * locked, and an entry without content is refused before any row is written.
 */
package builder.ui.daily;

import static builder.ui.daily.DailyData.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import builder.TestData;
import builder.ui.flow.FlowData;
import builder.ui.project.ProjectDetailActivity;
import builder.view.PictureLayout;

import buider.bean.project.DailyConstruction;
import buider.bean.project.Files;

import com.solsalio.kl.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A user's construction and security entries of a day (ConstructionActivity, SecurityActivity),
 * opened from the project's add menu and from the daily log.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyEntryTest extends DailyData.OnProject {
	/** Taps the add button on the daily page, then the menu item, and starts the screen it asks for. */
	private <T extends Activity> T addFromMenu(ProjectDetailActivity activity, int item, Class<T> screen) {
		// The popup is found as the application's latest popup window, so it must be read right
		// after the tap that shows it.
		activity.findViewById(R.id.ibtn_add).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(item).performClick();
		// start follows the intent that the menu item started and returns the new screen of the
		// given class.
		return start(activity, screen);
	}

	/** Taps a quick phrase for the field behind the phrase icon. */
	private void quickPhrase(Activity activity, int icon, int phrase) {
		activity.findViewById(icon).performClick();
		// The phrase popup must be showing after the icon tap and closed after a phrase is picked.
		PopupWindow phrases = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(phrases.isShowing());
		phrases.getContentView().findViewById(phrase).performClick();
		assertFalse(phrases.isShowing());
	}

	/**
	 * Replaces the field's whole text in one step rather than through key events.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Every DailyConstruction row whose project is this test's project.
	 */
	private List<DailyConstruction> constructions() {
		return FlowData.find(context, new FlowData.Rows<DailyConstruction>() {
		}, "project", project, null);
	}

	@Test
	public void ownerEditsTheDaysConstructionWithPhrasesAndPictures() throws Exception {
		// The day's entry already exists with one picture, so the menu opens it filled in for
		// editing.
		Files before = DailyData.picture(context, alice, "http://localhost/M00/01/rebar.jpg");
		DailyData.construction(context, alice, project, day(0), "三号楼基础", before);
		ProjectDetailActivity project = openProject();
		ConstructionActivity entry = addFromMenu(project, R.id.menu_construction, ConstructionActivity.class);

		assertEquals("施工情况", text(entry, R.id.tv_title));
		assertEquals(day(0), text(entry, R.id.et_date));
		assertEquals("三号楼基础", text(entry, R.id.et_construction_content));
		PictureLayout pictures = (PictureLayout) entry.findViewById(R.id.layout_picture);
		assertTrue(pictures.getPictures().contains("http://localhost/M00/01/rebar.jpg"));

		EditText content = (EditText) entry.findViewById(R.id.et_construction_content);
		// The cursor is set to the end so that the quick phrase is appended: the saved content
		// plus the phrase gives the value checked next.
		content.setSelection(content.length());
		quickPhrase(entry, R.id.iv_special_character_1, R.id.btn_quick_4);
		assertEquals("三号楼基础钢筋绑扎", text(entry, R.id.et_construction_content));
		type(entry, R.id.et_duty, "总监、专监在岗");
		type(entry, R.id.et_labour, "钢筋工24人");
		// Adds a second picture next to the one loaded from the saved entry.
		DailyData.takePhoto(entry, pictures);
		entry.findViewById(R.id.ibtn_confirm).performClick();
		// The save uploads and writes in queued work; idle lets it finish before the checks.
		TestData.idle();

		// No upload may still be running once idle returns.
		assertFalse(DailyData.uploading());
		assertEquals("恭喜! 日志已经保存成功了", DailyData.alert().getTitleText());
		List<DailyConstruction> rows = constructions();
		// Still one row: the existing entry was updated, not duplicated.
		assertEquals(1, rows.size());
		assertEquals("三号楼基础钢筋绑扎", rows.get(0).content);
		assertEquals("总监、专监在岗", rows.get(0).duty);
		assertEquals("钢筋工24人", rows.get(0).labour);
		List<String> urls = DailyData.attachment(context, rows.get(0));
		// Two attachments, the loaded picture plus the new photo; the earlier picture is kept.
		assertEquals(2, urls.size());
		assertTrue(urls.contains("http://localhost/M00/01/rebar.jpg"));

		// The log behind refreshed on the broadcast.
		ListView log = (ListView) project.findViewById(R.id.lv_construction);
		// The first row shows the edited content, so the list reloaded while the entry was still
		// open.
		assertEquals("三号楼基础钢筋绑扎",
				((TextView) DailyData.row(log, 0).findViewById(R.id.tv_content)).getText().toString());
		// Confirming the success alert leaves the entry finishing.
		DailyData.confirm();
		assertTrue(entry.isFinishing());
	}

	@Test
	public void ownerWritesTheDaysSecurity() {
		ProjectDetailActivity project = openProject();
		SecurityActivity entry = addFromMenu(project, R.id.menu_security, SecurityActivity.class);
		assertEquals("安全监理", text(entry, R.id.tv_title));
		// No security entry exists for the day, so the field starts empty.
		assertEquals("", text(entry, R.id.et_security));

		type(entry, R.id.et_security, "督促施工单位整改临边防护");
		// The phrase behind the second icon fills the inspection field, which is read back after
		// the entry is reopened.
		quickPhrase(entry, R.id.iv_special_character_2, R.id.btn_quick_11);
		type(entry, R.id.et_solution, "已下发安全监理通知书");
		entry.findViewById(R.id.ibtn_confirm).performClick();
		TestData.idle();

		assertEquals("恭喜! 日志已经保存成功了", DailyData.alert().getTitleText());
		ListView log = (ListView) project.findViewById(R.id.lv_security);
		// Exactly one row: the saved entry, refreshed into the log.
		assertEquals(1, DailyData.adapter(log).getCount());
		View row = DailyData.row(log, 0);
		assertEquals("督促施工单位整改临边防护", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());

		// Opened again from the log row, the entry shows what was saved.
		row.performClick();
		// The row's intent opens a fresh screen that loads the saved entry from the cloud.
		SecurityActivity again = start(project, SecurityActivity.class);
		assertEquals("督促施工单位整改临边防护", text(again, R.id.et_security));
		assertEquals("临时用电", text(again, R.id.et_inspect_content));
		assertEquals("已下发安全监理通知书", text(again, R.id.et_solution));
	}

	@Test
	public void othersSeeAnEntryReadOnly() {
		Files picture = DailyData.picture(context, alice, "http://localhost/M00/01/pit.jpg");
		DailyData.construction(context, alice, project, day(0), "基坑支护", picture);
		// bob signs in after alice's entry was written, so the viewer is not the entry's writer.
		TestData.signIn(context, "bob");
		ProjectDetailActivity project = openProject();
		DailyData.row((ListView) project.findViewById(R.id.lv_construction), 0).performClick();
		ConstructionActivity entry = start(project, ConstructionActivity.class);

		assertEquals("基坑支护", text(entry, R.id.et_construction_content));
		assertEquals(View.GONE, entry.findViewById(R.id.ibtn_confirm).getVisibility());
		assertEquals(View.GONE, entry.findViewById(R.id.iv_special_character_1).getVisibility());
		// Fields are locked by losing focusability rather than hidden, so the saved text stays
		// readable.
		assertFalse(entry.findViewById(R.id.et_construction_content).isFocusable());
		assertFalse(entry.findViewById(R.id.et_duty).isFocusable());
		PictureLayout pictures = (PictureLayout) entry.findViewById(R.id.layout_picture);
		assertEquals(1, pictures.getPictures().size());
		assertEquals("http://localhost/M00/01/pit.jpg", pictures.getPictures().get(0));
		// The date can't be changed: a tap opens no picker.
		entry.findViewById(R.id.et_date).performClick();
		TestData.idle();
		// No fragment means that no date picker dialog was added.
		assertTrue(entry.getSupportFragmentManager().getFragments().isEmpty());
	}

	@Test
	public void entryWithoutContentIsRefused() {
		ConstructionActivity entry = addFromMenu(openProject(), R.id.menu_construction, ConstructionActivity.class);
		// Only the duty is typed; the content stays empty.
		type(entry, R.id.et_duty, "总监在岗");
		entry.findViewById(R.id.ibtn_confirm).performClick();
		TestData.idle();

		// The save is refused with this alert, no row is written and the screen stays open.
		assertEquals("请至少填写施工内容、部位", DailyData.alert().getTitleText());
		assertEquals(0, constructions().size());
		assertFalse(entry.isFinishing());
	}
}
