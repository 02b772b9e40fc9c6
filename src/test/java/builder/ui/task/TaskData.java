package builder.ui.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import buider.bean.project.Files;

import builder.TestData;
import builder.bean.task.Task;
import builder.bean.task.TaskRecord;
import builder.ui.main.TaskFragment;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.datatype.BmobRelation;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bmob.BmobProFile;
import com.bmob.btp.callback.UploadBatchListener;
import com.lorrabex.bean.User;
import com.solsalio.kl.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pic.choose.imageloader.MyAdapter;
import pic.choose.imageloader.PictureMultiChooseActivity;

/**
 * Tasks as the store keeps them, written and read through the Bmob stand-in, and the steps a user
 * takes on the task screens' shared widgets.
 */
public class TaskData {

	/** A Task row; assistants go into its relation. */
	public static Task task(Context context, String demands, User sponsor, User executor, int status,
			User... assistants) {
		return TestData.save(context, newTask(demands, sponsor, executor, status, assistants));
	}

	/** A Task as TaskAddActivity builds it, not saved yet; due in three days. */
	public static Task newTask(String demands, User sponsor, User executor, int status, User... assistants) {
		Task task = new Task();
		task.demands = demands;
		task.endDate = new BmobDate(daysFromToday(3).getTime());
		task.sponsor = sponsor;
		task.executor = executor;
		task.status = status;
		BmobRelation relation = new BmobRelation();
		for (User u : assistants) {
			relation.add(u);
		}
		task.assistant = relation;
		return task;
	}

	/** A picture uploaded through the file SDK with its Files row, as PictureActivity stores one. */
	public static Files uploaded(final Context context, File picture, User owner) {
		final Files row = new Files();
		row.user = owner;
		BmobProFile.getInstance(context).uploadBatch(new String[] { picture.getAbsolutePath() },
				new UploadBatchListener() {
					@Override
					public void onSuccess(boolean isFinish, String[] fileNames, String[] urls, BmobFile[] files) {
						row.name = files[0].getFilename();
						row.url = files[0].getUrl();
					}

					@Override
					public void onProgress(int curIndex, int curPercent, int total, int totalPercent) {
					}

					@Override
					public void onError(int code, String msg) {
						throw new AssertionError(msg);
					}
				});
		TestData.idle();
		return TestData.save(context, row);
	}

	/** A progress note on a task. */
	public static TaskRecord record(Context context, Task task, User user, String content) {
		TaskRecord record = new TaskRecord();
		record.content = content;
		record.task = task;
		record.user = user;
		return TestData.save(context, record);
	}

	public static Calendar daysFromToday(int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		return day;
	}

	/** A real PNG file on this machine, as the gallery would hand it over. */
	public static File image(String name, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 30; y++) {
				img.setRGB(x, y, rgb);
			}
		}
		File file = File.createTempFile(name, ".png");
		ImageIO.write(img, "png", file);
		return file;
	}

	/**
	 * Taps the add cell of the screen's picture grid, picks "相册", and answers the gallery
	 * chooser with the file, as PictureMultiChooseActivity does.
	 */
	public static void addFromGallery(Activity screen, File picture) {
		GridView grid = (GridView) screen.findViewById(R.id.layout_picture).findViewById(R.id.gridview);
		lastCell(grid).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(0);
		Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(PictureMultiChooseActivity.class.getName(), gallery.getComponent().getClassName());
		MyAdapter.mSelectedImage.add(picture.getAbsolutePath());
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, null);
		TestData.idle();
	}

	/** The last cell of a grid: the "add" cell of PictureLayout and UserLayout. */
	public static View lastCell(GridView grid) {
		ListAdapter adapter = grid.getAdapter();
		return adapter.getView(adapter.getCount() - 1, null, grid);
	}

	/** The answer ContactsActivity broadcasts for a tapped contact (Type 1). */
	public static void pickUser(Context context, User user) {
		Intent intent = new Intent("select.user.finish");
		Bundle bundle = new Bundle();
		bundle.putSerializable("user", user);
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
		TestData.idle();
	}

	/** The answer ContactsActivity broadcasts on confirm with ticked contacts (Type 2). */
	public static void pickUsers(Context context, User... users) {
		Intent intent = new Intent("select.user.finish");
		Bundle bundle = new Bundle();
		bundle.putSerializable("Users", new ArrayList<User>(Arrays.asList(users)));
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
		TestData.idle();
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static SweetAlertDialog alert() {
		return (SweetAlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps the confirm button of the dialog shown last and lets it close. */
	public static void confirmAlert() {
		alert().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Taps the header of a page of the main screen's task tab (0 received, 1 assigned, 2
	 * assisted) and returns that page's view.
	 */
	public static View pageView(FragmentActivity main, int index) {
		int[] headers = { R.id.tv_receive, R.id.tv_assign, R.id.tv_assist };
		Class<?>[] pages = { TaskReceiveFragment.class, TaskAssignFragment.class, TaskAssistFragment.class };
		main.findViewById(headers[index]).performClick();
		TestData.idle();
		for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
			if (tab instanceof TaskFragment) {
				for (Fragment f : tab.getChildFragmentManager().getFragments()) {
					if (pages[index].isInstance(f)) {
						return f.getView();
					}
				}
			}
		}
		throw new AssertionError("no task page " + index);
	}

	/** The list of a page of the main screen's task tab (see pageView). */
	public static ListView page(FragmentActivity main, int index) {
		return (ListView) pageView(main, index).findViewById(R.id.lv_task);
	}

	/** Taps the "finished" bar of a page of the task tab and opens the list it starts. */
	public static ListView donePage(FragmentActivity main, int index) {
		pageView(main, index).findViewById(R.id.rl_complete).performClick();
		return (ListView) open().findViewById(R.id.lv_task);
	}

	/** Starts the screen the app asked to start last (as Android would), and lets it load. */
	public static Activity open() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
			TestData.idle();
			return screen;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the load-more footer of a list. */
	public static void loadMore(ListView list) {
		ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.getChildAt(0).performClick();
		TestData.idle();
	}

	/** The task rows a list shows (its pull header and load-more footer left out). */
	public static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Task) {
				rows.add(list.getAdapter().getView(i, null, list));
			}
		}
		return rows;
	}

	/** One text of every task row a list shows. */
	public static List<String> rowTexts(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (View row : rows(list)) {
			texts.add(text(row, id));
		}
		return texts;
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Every Task row whose demands match, read through the SDK. */
	public static Task find(Context context, String demands) {
		final List<Task> found = new ArrayList<Task>();
		BmobQuery<Task> query = new BmobQuery<Task>();
		query.addWhereEqualTo("demands", demands);
		query.findObjects(context, new FindListener<Task>() {
			@Override
			public void onSuccess(List<Task> list) {
				found.addAll(list);
			}

			@Override
			public void onError(int code, String msg) {
				throw new AssertionError(msg);
			}
		});
		TestData.idle();
		return found.isEmpty() ? null : found.get(0);
	}

	/** How many Task rows the store holds. */
	public static int count(Context context) {
		final List<Task> found = new ArrayList<Task>();
		new BmobQuery<Task>().findObjects(context, new FindListener<Task>() {
			@Override
			public void onSuccess(List<Task> list) {
				found.addAll(list);
			}

			@Override
			public void onError(int code, String msg) {
				throw new AssertionError(msg);
			}
		});
		TestData.idle();
		return found.size();
	}

	/** The users in a task's assistant relation, read through the SDK. */
	public static List<String> assistants(Context context, Task task) {
		final List<String> names = new ArrayList<String>();
		BmobQuery<User> query = new BmobQuery<User>();
		query.addWhereRelatedTo("assistant", new BmobPointer(task));
		query.findObjects(context, new FindListener<User>() {
			@Override
			public void onSuccess(List<User> list) {
				for (User u : list) {
					names.add(u.getUsername());
				}
			}

			@Override
			public void onError(int code, String msg) {
				throw new AssertionError(msg);
			}
		});
		TestData.idle();
		return names;
	}

	/** A Files row by its objectId, read through the SDK. */
	public static Files file(Context context, String objectId) {
		final Files[] found = new Files[1];
		new BmobQuery<Files>().getObject(context, objectId, new GetListener<Files>() {
			@Override
			public void onSuccess(Files file) {
				found[0] = file;
			}

			@Override
			public void onFailure(int code, String msg) {
			}
		});
		TestData.idle();
		return found[0];
	}
}
