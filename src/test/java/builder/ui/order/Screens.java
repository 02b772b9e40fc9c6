package builder.ui.order;

import static builder.TestData.idle;
import static builder.TestData.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import buider.bean.project.Project;
import builder.ui.contacts.ContactsActivity;
import builder.ui.project.ProjectDetailActivity;
import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.FindListener;
import pic.choose.imageloader.MyAdapter;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.solsalio.kl.R;

/**
 * Steps a user takes on the project, order and daily record screens.
 */
public class Screens {

	/** Opens the project as the project list does. */
	public static ProjectDetailActivity openProject(Project project) {
		Intent intent = new Intent().putExtra("ProjectId", project.getObjectId()).putExtra("ProjectName",
				project.name);
		return start(ProjectDetailActivity.class, intent);
	}

	/** Starts an activity with the intent a caller sent and runs its first answers. */
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** The next activity the given one started, started here with the intent it sent. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing was started", intent);
		return start(cls, intent);
	}

	/**
	 * On the project's page (tab tv_daily or tv_work_order), the add button's menu item menuId:
	 * returns the screen it starts.
	 */
	public static <T extends Activity> T fromMenu(ProjectDetailActivity project, int tab, int menuId, Class<T> cls) {
		project.findViewById(tab).performClick();
		project.findViewById(R.id.ibtn_add).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(menuId).performClick();
		return next(project, cls);
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Taps the confirm button and runs the answers. */
	public static void confirm(Activity activity) {
		click(activity, R.id.ibtn_confirm);
	}

	/** In the date picker on screen, taps the day (month from 0) and then done. */
	public static void pickDate(Activity activity, int year, int month, int day) {
		DatePickerDialog picker = (DatePickerDialog) ((FragmentActivity) activity).getSupportFragmentManager()
				.findFragmentByTag("DatePickerTag");
		picker.onDayOfMonthSelected(year, month, day);
		picker.getView().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
		idle();
	}

	/** In the date and time picker on screen, takes the time it offers (now). */
	public static void pickNow() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Fills a field as a user would: types into a text field; taps a picker field and takes the
	 * first item of its list, or today (or now) in its date picker.
	 */
	public static void fill(Activity activity, int id) {
		EditText field = (EditText) activity.findViewById(id);
		if (field.isFocusable()) {
			field.setText("测试" + field.getId() % 100);
			return;
		}
		click(activity, id);
		android.support.v4.app.FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
		if (fm.findFragmentByTag("DatePickerTag") != null) {
			Calendar today = Calendar.getInstance();
			pickDate(activity, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		} else if (fm.findFragmentByTag("SlideDateTimePicker") != null) {
			pickNow();
		} else {
			choose(0);
		}
	}

	/**
	 * On a new record's form, taps confirm and sees each message in turn: after each message the
	 * step that follows (a field id to fill, or a Runnable) makes its input good.
	 */
	public static void refuses(Activity activity, Object... steps) {
		for (int i = 0; i < steps.length; i += 2) {
			confirm(activity);
			assertEquals(steps[i], message(activity));
			if (i + 1 < steps.length) {
				if (steps[i + 1] instanceof Runnable) {
					((Runnable) steps[i + 1]).run();
				} else {
					fill(activity, (Integer) steps[i + 1]);
				}
			}
		}
	}

	/** Taps item which of the list dialog on screen. */
	public static void choose(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(which);
		idle();
	}

	/** The items of the list dialog on screen. */
	public static CharSequence[] items() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
	}

	/** The title of the last dialog shown (the success or error dialog). */
	public static String dialogTitle() {
		return ((cn.pedant.SweetAlert.SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText();
	}

	/** The view a list shows for its row at position, as its adapter makes it. */
	public static View row(AdapterView<?> list, int position) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter.getView(position, null, (ViewGroup) list);
	}

	/** Taps the list's "查看更多" footer. */
	public static void loadMore(AdapterView<?> list) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		ViewGroup footer = (ViewGroup) adapter.getView(adapter.getCount() - 1, null, (ViewGroup) list);
		footer.getChildAt(0).performClick();
		idle();
	}

	/** True while a progress dialog (the upload's) is on screen. */
	public static boolean progressShowing() {
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof android.app.ProgressDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	public static int rows(AdapterView<?> list) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter.getCount();
	}

	/**
	 * Adds a picture through the picture grid's add cell and the gallery: the chooser hands back
	 * the image file as PictureMultiChooseActivity does.
	 */
	public static void addFromGallery(Activity activity, File image) {
		GridView grid = (GridView) activity.findViewById(R.id.layout_picture).findViewById(R.id.gridview);
		row(grid, grid.getAdapter().getCount() - 1).performClick();
		choose(0);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		MyAdapter.mSelectedImage.add(image.getAbsolutePath());
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
		idle();
	}

	/** Collects a query's rows; make one per bean as new Rows<Bean>() {}. */
	public static abstract class Rows<T> extends FindListener<T> {
		List<T> list;

		@Override
		public void onSuccess(List<T> list) {
			this.list = list;
		}

		@Override
		public void onError(int code, String msg) {
			throw new AssertionError(code + " " + msg);
		}
	}

	/** Every row of the bean's table, read through the SDK with the includes given. */
	public static <T> List<T> all(Rows<T> rows, String include) {
		BmobQuery<T> query = new BmobQuery<T>();
		if (include != null) {
			query.include(include);
		}
		query.findObjects(RuntimeEnvironment.getApplication(), rows);
		idle();
		return rows.list;
	}

	/** The rows in the relation key of owner, read through the SDK. */
	public static <T> List<T> related(BmobObject owner, String key, Rows<T> rows) {
		BmobQuery<T> query = new BmobQuery<T>();
		query.addWhereRelatedTo(key, new BmobPointer(owner));
		query.findObjects(RuntimeEnvironment.getApplication(), rows);
		idle();
		return rows.list;
	}

	/**
	 * In a user grid (UserLayout), adds the project's first staff member: the add cell opens the
	 * contacts screen, where the user ticks the row and confirms.
	 */
	public static void addUser(Activity activity, int layoutId) {
		GridView grid = (GridView) activity.findViewById(layoutId).findViewById(R.id.gridview);
		row(grid, grid.getAdapter().getCount() - 1).performClick();
		ContactsActivity contacts = next(activity, ContactsActivity.class);
		row((AdapterView<?>) contacts.findViewById(R.id.list_friends), 0).performClick();
		confirm(contacts);
	}

	/** True when a broadcast of this action was sent. */
	public static boolean broadcast(String action) {
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a picture through the picture grid's add cell and the camera: the camera app writes the
	 * image to the file the screen asked for and answers OK.
	 */
	public static void addFromCamera(Activity activity, File image) throws IOException {
		GridView grid = (GridView) activity.findViewById(R.id.layout_picture).findViewById(R.id.gridview);
		row(grid, grid.getAdapter().getCount() - 1).performClick();
		choose(1);
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		java.nio.file.Files.copy(image.toPath(), new File(output.getPath()).toPath());
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
	}

	/** A real small PNG file, as the gallery holds. */
	public static File image(String name) throws IOException {
		File file = File.createTempFile(name, ".png");
		file.deleteOnExit();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}
}
