/*
 * Robolectric tests of TaskDetailActivity: setUp registers three users, each test stores tasks and
 * then opens the detail with the same "ID" and "Demands" extras the lists send. Before each
 * openDetail, signIn is called again to pick the user who views the screen, as the test's own
 * comment says. The first test checks the shown fields, pictures, assistants and progress notes,
 * sends a note once offline and once online, and then reads the stored TaskRecord rows back
 * through a BmobQuery to compare them with the screen. The second test checks which viewer and
 * which task status shows the submit button, the bottom bar and the done section.
 */
package builder.ui.task;

import static builder.TestData.idle;
import static builder.TestData.signIn;
import static builder.ui.task.TaskData.task;
import static builder.ui.task.TaskData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import buider.bean.project.Files;

import builder.TestData;
import builder.bean.task.Task;
import builder.bean.task.TaskRecord;
import builder.view.PictureLayout;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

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
import org.robolectric.shadows.ShadowToast;

/**
 * The task detail: what it shows, the progress notes, and who may submit.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailTest {
	private Application app;
	/**
	 * Set in setUp; boss acts as sponsor, worker as executor and helper as assistant in the tasks
	 * below.
	 */
	private User boss, worker, helper;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		boss = signIn(app, "赵总监");
		worker = signIn(app, "李施工");
		helper = signIn(app, "孙资料");
	}

	/** The detail as the lists open it: with the task's ID and demands. */
	private TaskDetailActivity openDetail(Task task) {
		Intent intent = new Intent(app, TaskDetailActivity.class);
		// These two extras are the ones TaskListTest.assertOpensDetail expects the lists to send,
		// so this helper opens the screen the same way.
		intent.putExtra("ID", task.getObjectId());
		intent.putExtra("Demands", task.demands);
		// setup() runs the activity through create, start and resume; idle() follows so the task
		// loaded on open is on screen before any assertion.
		TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
		idle();
		return detail;
	}

	/**
	 * Inflates each adapter position with a null convertView, so rows not laid out on screen are
	 * read too, and joins user and note as "user:note" in adapter order.
	 */
	private static List<String> records(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			texts.add(text(row, R.id.tv_user) + ":" + text(row, R.id.tv_record));
		}
		return texts;
	}

	@Test
	public void showsTheTaskWithPicturesAssistantsAndNotesAndAddsANote() throws Exception {
		Files photo = TaskData.uploaded(app, TaskData.image("pit", 0x996633), boss);
		// Arguments in order: demands, sponsor, executor, status (0 open, 1 done), then any
		// assistants.
		Task task = TaskData.newTask("复核基坑监测数据", boss, worker, 0, helper);
		// Set before save so the stored task carries the attachment.
		task.attachment = Arrays.asList(photo);
		TestData.save(app, task);
		TaskData.record(app, task, worker, "已完成第一轮观测");
		// The assistant opens the task and adds a note.
		signIn(app, "孙资料");
		TaskDetailActivity detail = openDetail(task);

		assertEquals("复核基坑监测数据", text(detail, R.id.et_demands));
		assertEquals("李施工", text(detail, R.id.et_executor));
		// Only the first 10 characters of the stored end date are expected in the field.
		assertEquals(task.endDate.getDate().substring(0, 10), text(detail, R.id.et_dead_date));
		PictureLayout pictures = (PictureLayout) detail.findViewById(R.id.layout_picture);
		assertEquals(View.VISIBLE, pictures.getVisibility());
		assertEquals(Arrays.asList(photo.url), pictures.getPictures());
		assertTrue(photo.url.startsWith("http://"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_assistant).getVisibility());
		// The grid sits inside layout_assistant; position 0 is the task's only assistant.
		GridView assistants = (GridView) detail.findViewById(R.id.layout_assistant).findViewById(R.id.gridview);
		assertEquals("孙资料", text(assistants.getAdapter().getView(0, null, assistants), R.id.tv_name));
		ListView notes = (ListView) detail.findViewById(R.id.lv_record);
		assertEquals(Arrays.asList("李施工:已完成第一轮观测"), records(notes));

		// Offline, the note is not saved: the user is told, and the typed text comes back.
		((EditText) detail.findViewById(R.id.et_record)).setText("资料已核对");
		// With the network off the send fails: the list must not change, a toast reports the
		// failure, and the typed text stays in the field.
		TestData.network(app, false);
		detail.findViewById(R.id.btn_send).performClick();
		idle();
		assertEquals(Arrays.asList("李施工:已完成第一轮观测"), records(notes));
		assertEquals("进展记录保存失败", ShadowToast.getTextOfLatestToast());
		assertEquals("资料已核对", text(detail, R.id.et_record));
		TestData.network(app, true);

		// The same text is sent again, since the failed send kept it in the field.
		detail.findViewById(R.id.btn_send).performClick();
		idle();

		// The new note is expected on top, ahead of the older one.
		assertEquals(Arrays.asList("孙资料:资料已核对", "李施工:已完成第一轮观测"), records(notes));
		View newRow = notes.getAdapter().getView(0, null, notes);
		// The row's progress indicator must be hidden once the save is confirmed.
		assertEquals(View.GONE, newRow.findViewById(R.id.progress).getVisibility());
		assertEquals("", text(detail, R.id.et_record));
		final List<String> stored = new ArrayList<String>();
		BmobQuery<TaskRecord> query = new BmobQuery<TaskRecord>();
		query.addWhereEqualTo("task", task);
		query.include("user");
		// Descending by createdAt, the same newest-first order the screen shows; include("user")
		// loads the user so getUsername() can be read.
		query.order("-createdAt");
		query.findObjects(app, new FindListener<TaskRecord>() {
			@Override
			public void onSuccess(List<TaskRecord> list) {
				for (TaskRecord r : list) {
					stored.add(r.user.getUsername() + ":" + r.content);
				}
			}

			@Override
			public void onError(int code, String msg) {
			}
		});
		// Lets the query callback run before stored is checked.
		idle();
		assertEquals(Arrays.asList("孙资料:资料已核对", "李施工:已完成第一轮观测"), stored);
	}

	@Test
	public void onlyTheExecutorMaySubmitAnOpenTask() {
		Task open = task(app, "提交监理日志", boss, worker, 0, helper);
		// A done task (status 1) with no assistants.
		Task done = task(app, "提交周报", boss, worker, 1);

		signIn(app, "赵总监");
		TaskDetailActivity asSponsor = openDetail(open);
		// The sponsor gets the bottom bar but not the submit button.
		assertEquals(View.GONE, asSponsor.findViewById(R.id.btn_handle).getVisibility());
		assertEquals(View.VISIBLE, asSponsor.findViewById(R.id.bottom_bar).getVisibility());

		signIn(app, "孙资料");
		assertEquals(View.GONE, openDetail(open).findViewById(R.id.btn_handle).getVisibility());

		signIn(app, "李施工");
		TaskDetailActivity asExecutor = openDetail(open);
		// Of the three users only the executor sees the submit button on an open task.
		assertEquals(View.VISIBLE, asExecutor.findViewById(R.id.btn_handle).getVisibility());
		assertEquals(View.VISIBLE, asExecutor.findViewById(R.id.bottom_bar).getVisibility());

		// Still signed in as the executor; on a done task the button and the bottom bar both go,
		// and the done section shows instead.
		TaskDetailActivity finished = openDetail(done);
		assertEquals(View.GONE, finished.findViewById(R.id.btn_handle).getVisibility());
		assertEquals(View.GONE, finished.findViewById(R.id.bottom_bar).getVisibility());
		assertEquals(View.VISIBLE, finished.findViewById(R.id.ll_task_done_status).getVisibility());
	}
}
