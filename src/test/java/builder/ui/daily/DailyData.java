package builder.ui.daily;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import builder.TestData;
import builder.ui.order.Screens;
import builder.ui.project.ProjectData;
import builder.ui.project.ProjectDetailActivity;
import builder.view.PictureLayout;

import buider.bean.project.Files;
import buider.bean.project.Project;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.BmobObject;
import cn.bmob.v3.listener.CloudCodeListener;

import com.chat.demo.config.BmobConstants;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.lorrabex.GlobalVar;
import com.lorrabex.bean.User;
import com.solsalio.kl.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The daily log's data as the screens write it (through the cloud functions and the SDK), and the
 * user's moves on the screens: list rows, the date picker, the alerts, the camera; and the project
 * the tests of those screens work on (OnProject).
 */
public class DailyData {

	/** The day offset days from today, "yyyy-MM-dd". */
	public static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return GlobalVar.YMD_FORMAT.format(c.getTime());
	}

	/** Calls a cloud function as the screens do and returns its answer; a failure fails the test. */
	public static Object cloud(Context context, String name, JSONObject params) {
		final Object[] answer = new Object[2];
		new AsyncCustomEndpoints().callEndpoint(context, name, params, new CloudCodeListener() {
			@Override
			public void onSuccess(Object object) {
				answer[0] = object;
			}

			@Override
			public void onFailure(int code, String msg) {
				answer[1] = code + " " + msg;
			}
		});
		TestData.idle();
		if (answer[1] != null) {
			throw new AssertionError(name + " failed: " + answer[1]);
		}
		return answer[0];
	}

	/** user's construction entry of project on day, saved as ConstructionActivity saves it. */
	public static void construction(Context context, User user, Project project, String day, String content,
			Files... pictures) {
		cloud(context, "updateDailyConstructionTest", params("userId", user.getObjectId(), "projectId",
				project.getObjectId(), "date", day, "content", content, "duty", "", "labour", "",
				"files", fileIds(pictures)));
	}

	/** user's security entry of project on day, saved as SecurityActivity saves it. */
	public static void security(Context context, User user, Project project, String day, String security) {
		cloud(context, "updateDailySecurityTest", params("userId", user.getObjectId(), "projectId",
				project.getObjectId(), "date", day, "security", security, "content", "", "environment", "",
				"solution", "", "other", "", "files", "[]"));
	}

	/** A picture already uploaded by user (its Files row). */
	public static Files picture(Context context, User user, String url) {
		Files f = new Files();
		f.name = url.substring(url.lastIndexOf('/') + 1);
		f.url = url;
		f.user = user;
		return TestData.save(context, f);
	}

	/** Sets user's avatar url, as the profile screen stores it. */
	public static void avatar(Context context, User user, String url) {
		User profile = new User();
		profile.setAvatar(url);
		ProjectData.profile(context, user, profile);
	}

	/** Whether a view under root shows text on screen. */
	public static boolean showsText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root.isShown();
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (showsText(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The urls of the Files in a row's attachment relation, read through the SDK. */
	public static List<String> attachment(Context context, BmobObject owner) {
		List<String> urls = new ArrayList<String>();
		for (Files f : Screens.related(owner, "attachment", new Screens.Rows<Files>() {
		})) {
			urls.add(f.url);
		}
		return urls;
	}

	/** Whether an upload's progress dialog is still on screen. */
	public static boolean uploading() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** A JSONObject of name, value pairs. */
	public static JSONObject params(Object... pairs) {
		JSONObject params = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				params.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return params;
	}

	private static String fileIds(Files... pictures) {
		ArrayList<String> ids = new ArrayList<String>();
		for (Files f : pictures) {
			ids.add(f.getObjectId());
		}
		return GlobalVar.GSON.toJson(ids);
	}

	/** The screen's own adapter of a list (without the pull-to-refresh header and footer). */
	public static Adapter adapter(ListView list) {
		Adapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** Row position of a list as the screen binds it. */
	public static View row(ListView list, int position) {
		return adapter(list).getView(position, null, list);
	}

	/** Taps the list's 查看更多 footer. */
	public static void loadMore(ListView list) {
		ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.getChildAt(0).performClick();
		TestData.idle();
	}

	/** Item position of a grid as the screen binds it. */
	public static View item(GridView grid, int position) {
		return grid.getAdapter().getView(position, null, grid);
	}

	/** Picks day in the date picker the screen has just opened and taps its done button. */
	public static void pickDate(FragmentActivity activity, String day) {
		TestData.idle();
		DatePickerDialog picker = null;
		for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof DatePickerDialog) {
				picker = (DatePickerDialog) f;
			}
		}
		if (picker == null) {
			throw new AssertionError("no date picker open");
		}
		String[] ymd = day.split("-");
		picker.onDayOfMonthSelected(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
		picker.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
		TestData.idle();
	}

	/** The alert shown last (a SweetAlertDialog of the screens). */
	public static cn.pedant.SweetAlert.SweetAlertDialog alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof cn.pedant.SweetAlert.SweetAlertDialog ? (cn.pedant.SweetAlert.SweetAlertDialog) dialog : null;
	}

	/** Taps the confirm button of the alert shown last. */
	public static void confirm() {
		alert().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		TestData.idle();
	}

	/**
	 * Adds a photo as the user does: taps the picture area's add icon, chooses 拍照, and the camera
	 * answers with a picture it wrote.
	 */
	public static void takePhoto(Activity activity, PictureLayout pictures) throws IOException {
		GridView grid = (GridView) pictures.findViewById(R.id.gridview);
		item(grid, grid.getAdapter().getCount() - 1).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(1);
		TestData.idle();

		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		SharedPreferences prefs = activity.getSharedPreferences("BigBuilder", Activity.MODE_PRIVATE);
		File photo = new File(BmobConstants.BMOB_PICTURE_PATH, prefs.getString("fileName", ""));
		photo.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(photo);
		out.write(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 });
		out.close();
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		TestData.idle();
	}

	/**
	 * The project the daily log, process, report and audit tests work on: alice manages it and is
	 * signed in, bob is its engineer.
	 */
	public abstract static class OnProject {
		protected Context context;
		protected User alice, bob;
		protected Project project;

		@Before
		public void setUpProject() {
			context = RuntimeEnvironment.getApplication();
			bob = TestData.signIn(context, "bob");
			alice = TestData.signIn(context, "alice");
			project = ProjectData.project(context, "滨江花园", "浙江", "杭州", alice, null, bob);
		}

		/** Opens screen with the extras the project list sends (ProjectId, ProjectName). */
		protected <T extends Activity> T open(Class<T> screen) {
			Intent intent = new Intent(context, screen);
			intent.putExtra("ProjectId", project.getObjectId());
			intent.putExtra("ProjectName", project.name);
			return Screens.start(screen, intent);
		}

		/** Opens the project as its row in the project list does. */
		protected ProjectDetailActivity openProject() {
			return open(ProjectDetailActivity.class);
		}

		/** Opens the project and taps the tab of one of its pages. */
		protected ProjectDetailActivity openProject(int tab) {
			ProjectDetailActivity activity = openProject();
			activity.findViewById(tab).performClick();
			TestData.idle();
			return activity;
		}

		/** Starts the screen from started last, which must be screen. */
		protected static <T extends Activity> T start(Activity from, Class<T> screen) {
			Intent intent = shadowOf(from).getNextStartedActivity();
			assertEquals(screen.getName(), intent.getComponent().getClassName());
			return Screens.start(screen, intent);
		}

		/** The view of the activity's page (fragment) of class page. */
		protected static View page(FragmentActivity activity, Class<? extends Fragment> page) {
			for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
				if (page.isInstance(f)) {
					return f.getView();
				}
			}
			throw new AssertionError("no page " + page.getSimpleName());
		}

		protected static String text(View view, int id) {
			return ((TextView) view.findViewById(id)).getText().toString();
		}

		protected static String text(Activity activity, int id) {
			return ((TextView) activity.findViewById(id)).getText().toString();
		}
	}
}
