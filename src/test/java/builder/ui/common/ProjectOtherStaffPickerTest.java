/*
 * Tests the external-staff picker as SpotCheckActivity opens it. setUp creates two projects with
 * external staff and opens the spot check on the first one only. openPicker taps the recipients
 * field, keeps the intent the spot check started for a result in request, and builds the picker
 * from that intent. confirm checks that the picker finished with RESULT_OK and feeds its result
 * back to the spot check under that same request. So each confirm must follow an openPicker, and
 * the second test needs the spot check to pass its last choice into the next picker it opens.
 */
package builder.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import builder.TestData;
import builder.ui.other.SpotCheckActivity;
import builder.ui.project.ProjectData;

import buider.bean.project.Project;
import buider.bean.project.ProjectExternal;
import buider.bean.project.ProjectUnit;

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
 * The external-staff picker as the spot check opens it to choose who gets its SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectOtherStaffPickerTest {
	private Application app;
	private Project project;
	/**
	 * Lives for the whole test, so a second openPicker sees what the first confirm handed back.
	 */
	private SpotCheckActivity spotCheck;
	/** What the spot check asked for when it opened the picker. */
	private Intent request;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		User boss = ProjectData.user(app, "赵总", "13900000001", null, null, "总监");
		project = ProjectData.project(app, "滨江花园", "浙江", "杭州", boss, null);
		ProjectUnit builder = ProjectData.unit(app, project, "宏达建设");
		ProjectUnit lab = ProjectData.unit(app, project, "市监测站");
		ProjectData.external(app, project, builder, "周经理", "13700000001", "施工单位");
		ProjectData.external(app, project, lab, "吴工", "13700000002", "检测单位");
		Project other = ProjectData.project(app, "南湖大桥", "浙江", "嘉兴", boss, null);
		// This person belongs to another project, so the picker for the first project must leave
		// them out.
		ProjectData.external(app, other, ProjectData.unit(app, other, "长桥建设"), "郑经理", "13700000003", "施工单位");

		Intent intent = new Intent(app, SpotCheckActivity.class);
		intent.putExtra("ProjectId", project.getObjectId());
		spotCheck = Robolectric.buildActivity(SpotCheckActivity.class, intent).setup().get();
		TestData.idle();
	}

	/** Taps the spot check's recipients field and opens the picker it asks for. */
	private ProjectOtherStaffPickerActivity openPicker() {
		spotCheck.findViewById(R.id.et_sendto).performClick();
		// Popping the started intent also stores it in request, which confirm needs to route the
		// result back.
		request = shadowOf(spotCheck).getNextStartedActivityForResult().intent;
		assertEquals(ProjectOtherStaffPickerActivity.class.getName(), request.getComponent().getClassName());
		ProjectOtherStaffPickerActivity picker = Robolectric
				.buildActivity(ProjectOtherStaffPickerActivity.class, request).setup().get();
		TestData.idle();
		return picker;
	}

	/** Confirms the picker and hands its answer back to the spot check. */
	private List<ProjectExternal> confirm(ProjectOtherStaffPickerActivity picker) {
		picker.findViewById(R.id.ibtn_confirm).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent answer = shadowOf(picker).getResultIntent();
		// The same request intent must be used so the shadow matches the result to the spot
		// check's pending request.
		shadowOf(spotCheck).receiveResult(request, Activity.RESULT_OK, answer);
		@SuppressWarnings("unchecked")
		List<ProjectExternal> picked = (List<ProjectExternal>) answer.getSerializableExtra("SelectedExternals");
		return picked;
	}

	private static View row(ProjectOtherStaffPickerActivity picker, int position) {
		ListView list = (ListView) picker.findViewById(R.id.listview);
		// A null convertView makes the adapter inflate and bind a fresh row, so nothing left over
		// from an earlier bind can show through.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static List<String> names(List<ProjectExternal> externals) {
		List<String> names = new ArrayList<String>();
		for (ProjectExternal external : externals) {
			names.add(external.name);
		}
		return names;
	}

	@Test
	public void theProjectsExternalStaffArePickedAndReturned() {
		ProjectData.external(app, project, null, "陈工", "13700000004", "业主代表");
		ProjectOtherStaffPickerActivity picker = openPicker();

		ListView list = (ListView) picker.findViewById(R.id.listview);
		// 3 = the two externals of this project from setUp plus the one added above; the other
		// project's person is not counted.
		assertEquals(3, list.getAdapter().getCount());
		// A person without a unit shows none, also in a row that showed another's unit.
		assertEquals("", text(list.getAdapter().getView(2, row(picker, 0), list), R.id.tv_unit));
		assertEquals("周经理", text(row(picker, 0), R.id.tv_name));
		assertEquals("宏达建设", text(row(picker, 0), R.id.tv_unit));
		assertEquals("13700000001", text(row(picker, 0), R.id.tv_mobile));
		assertEquals("吴工", text(row(picker, 1), R.id.tv_name));
		assertFalse(((CheckBox) row(picker, 1).findViewById(R.id.cb_select)).isChecked());

		// A tap on the row itself, not on its checkbox, ticks the person.
		row(picker, 1).performClick();
		assertEquals(Arrays.asList("吴工"), names(confirm(picker)));
		// The spot check writes each picked name followed by a space, so a single pick leaves a
		// trailing space.
		assertEquals("吴工 ", ((EditText) spotCheck.findViewById(R.id.et_sendto)).getText().toString());
	}

	@Test
	public void aNewPickStartsFromTheLastAndUntickingDropsAPerson() {
		ProjectOtherStaffPickerActivity first = openPicker();
		row(first, 1).performClick();
		confirm(first);

		ProjectOtherStaffPickerActivity again = openPicker();
		// The tick comes from the list the spot check sent back in, not from this picker's own
		// state.
		assertTrue(((CheckBox) row(again, 1).findViewById(R.id.cb_select)).isChecked());
		// The row tap unticks the earlier pick, and the checkbox tap below ticks row 0, so both
		// ways of toggling are covered.
		row(again, 1).performClick();
		((CheckBox) row(again, 0).findViewById(R.id.cb_select)).performClick();

		assertEquals(Arrays.asList("周经理"), names(confirm(again)));
	}
}
