/*
 * Drives the project screens end to end. The project detail screen's basic-info button opens the
 * info screen, whose fields and drawn map are checked. Its contact button then opens the staff
 * screen, whose four lists are checked, and tapping an engineer row opens that person's contact
 * card. Each screen is built from the intent the one before it fired, read with
 * getNextStartedActivity. setUp saves a second project with its own external contact, so the test
 * can show that the staff lists hold only this project's people.
 */
package builder.ui.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import builder.TestData;
import builder.ui.contacts.ContactInfoActivity;

import buider.bean.project.Project;
import buider.bean.project.ProjectUnit;

import com.baidu.mapapi.map.MapView;
import com.lorrabex.bean.Department;
import com.lorrabex.bean.User;
import com.solsalio.kl.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A project's info screen with its map, and its contacts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectInfoTest {
	private Application app;
	/**
	 * Saved in setUp and passed to ProjectData.project in the order boss, clerk, engineers. The
	 * staff asserts show that this order fills the manager, documenter and engineer lists.
	 */
	private User boss, clerk, engineer1, engineer2;
	private Project project;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Department dept = ProjectData.department(app, "工程部");
		clerk = ProjectData.user(app, "钱文", "13900000002", "qian@example.com", dept, "内业员");
		engineer1 = ProjectData.user(app, "孙工", "13900000003", "sun@example.com", dept, "监理工程师");
		engineer2 = ProjectData.user(app, "李工", "13900000004", "li@example.com", dept, "监理工程师");
		boss = ProjectData.user(app, "赵总", "13900000001", "zhao@example.com", dept, "总监");
		project = ProjectData.project(app, "滨江花园", "浙江", "杭州", boss, clerk, engineer1, engineer2);
		// These are the number, amount and street that the info screen must show verbatim. The two
		// coordinates are where the map's centre marker is checked.
		ProjectData.details(project, "HZ-2024-017", 3500000, "江南大道88号", 30.21, 120.21);
		ProjectUnit builder = ProjectData.unit(app, project, "宏达建设");
		ProjectData.external(app, project, builder, "周经理", "13700000001", "施工单位");
		// This project has a null second person and its own external contact. Because the staff
		// screen's other list must still hold exactly one row, that screen must filter contacts by
		// project.
		Project other = ProjectData.project(app, "南湖大桥", "浙江", "嘉兴", boss, null);
		ProjectData.external(app, other, ProjectData.unit(app, other, "长桥建设"), "吴经理", "13700000002", "施工单位");
	}

	/**
	 * Casts to TextView, so an id that names any other view type fails with a ClassCastException.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Checks the intent's target before building, so a wrong navigation fails here with both class
	 * names shown. setup() runs the activity through resume, and idle lets queued work finish
	 * before any assertion.
	 */
	private <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		TestData.idle();
		return activity;
	}

	/** The colour of the map at a point this many pixels above its centre, as drawn on screen. */
	private static int mapPixelAboveCentre(MapView map, int dy) {
		// The bitmap matches the map's laid-out size. Android refuses a zero width or height, so
		// the map must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		// Masking with 0xffffff drops alpha so the pixel compares with a plain RGB literal. For a
		// 400-pixel-high map with dy 4, the read is row 196 of the centre column.
		return bitmap.getPixel(map.getWidth() / 2, map.getHeight() / 2 - dy) & 0xffffff;
	}

	@Test
	public void infoShowsTheProjectOnTheMapAndItsContactsOpenTheirDetails() {
		Intent detailIntent = new Intent(app, ProjectDetailActivity.class);
		detailIntent.putExtra("ProjectId", project.getObjectId());
		detailIntent.putExtra("ProjectName", project.name);
		ProjectDetailActivity detail = start(ProjectDetailActivity.class, detailIntent);
		// The click only fires an intent; start then checks it and builds the info screen.
		detail.findViewById(R.id.ibtn_basic).performClick();
		ProjectInfoActivity info = start(ProjectInfoActivity.class, shadowOf(app).getNextStartedActivity());

		assertEquals("项目基本信息", text(info.getWindow().getDecorView(), R.id.tv_title));
		View screen = info.getWindow().getDecorView();
		assertEquals("HZ-2024-017", text(screen, R.id.tv_number));
		// The amount appears as the bare digits of 3500000, with no grouping.
		assertEquals("3500000", text(screen, R.id.tv_money));
		assertEquals("浙江", text(screen, R.id.tv_province));
		assertEquals("杭州", text(screen, R.id.tv_city));
		assertEquals("江南大道88号", text(screen, R.id.tv_street));
		// The map is centred on the project and its red marker stands on the centre.
		MapView map = (MapView) info.findViewById(R.id.bmapView);
		// Four pixels above the centre falls on the marker. This only holds if the map is centred
		// on the coordinates saved in setUp.
		assertEquals(0xE53935, mapPixelAboveCentre(map, 4));
		// dy is height/2 - 1, which reads row 1. On a 400-pixel map that is dy 199, far from the
		// marker, so a different colour there shows the marker colour does not fill the view.
		assertEquals(0xEAE6DF, mapPixelAboveCentre(map, map.getHeight() / 2 - 1));

		info.findViewById(R.id.ibtn_contact).performClick();
		ProjectStaffActivity staff = start(ProjectStaffActivity.class, shadowOf(app).getNextStartedActivity());

		ListView managers = (ListView) staff.findViewById(R.id.lv_manager);
		ListView documenters = (ListView) staff.findViewById(R.id.lv_documenter);
		ListView engineers = (ListView) staff.findViewById(R.id.lv_engineer);
		ListView others = (ListView) staff.findViewById(R.id.lv_other);
		// The other-contacts heading shows because this project has one external contact.
		assertEquals(View.VISIBLE, staff.findViewById(R.id.tv_other).getVisibility());
		assertEquals("赵总", text(managers.getChildAt(0), R.id.tv_name));
		assertEquals("钱文", text(documenters.getChildAt(0), R.id.tv_name));
		// getChildCount counts only the rows laid out, so both engineer rows must be on screen.
		assertEquals(2, engineers.getChildCount());
		assertEquals("孙工", text(engineers.getChildAt(0), R.id.tv_name));
		assertEquals("13900000003", text(engineers.getChildAt(0), R.id.tv_mobile));
		assertEquals("工程部", text(engineers.getChildAt(0), R.id.tv_department));
		assertEquals("李工", text(engineers.getChildAt(1), R.id.tv_name));
		// Exactly one row: the other project's contact is left out.
		assertEquals(1, others.getChildCount());
		assertEquals("周经理", text(others.getChildAt(0), R.id.tv_name));
		assertEquals("宏达建设", text(others.getChildAt(0), R.id.tv_unit));
		assertEquals("施工单位", text(others.getChildAt(0), R.id.tv_position));

		others.getChildAt(0).performClick();
		// getNextStartedActivity consumes each intent, and the staff screen's was already taken. A
		// null therefore means tapping an external contact started nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		engineers.getChildAt(1).performClick();
		// An engineer row, unlike an external row, opens the contact card for that user.
		ContactInfoActivity contact = start(ContactInfoActivity.class, shadowOf(app).getNextStartedActivity());
		View card = contact.getWindow().getDecorView();
		assertEquals("李工", text(card, R.id.tv_name));
		assertEquals("13900000004", text(card, R.id.et_tel));
		assertEquals("li@example.com", text(card, R.id.et_email));
		assertEquals("工程部", text(card, R.id.et_department));
		assertEquals("监理工程师", text(card, R.id.et_position));
	}
}
