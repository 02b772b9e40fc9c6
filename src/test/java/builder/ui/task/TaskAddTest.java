/*
 * Checks the new-task screen. One test starts from the main screen's task tab and fills every
 * field. Contacts are answered by broadcast, the deadline is set five days ahead in the date
 * picker, and a gallery picture is added. After saving, it reads the Task, its Files row and its
 * assistant relation back from the store, and checks that the tab's assigned page reloaded. The
 * other test builds the screen alone and taps confirm after filling each field, expecting one
 * message per missing or invalid input in turn and no Task saved.
 */
package builder.ui.task;

import static builder.TestData.idle;
import static builder.TestData.message;
import static builder.TestData.signIn;
import static builder.ui.task.TaskData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import buider.bean.project.Files;

import builder.bean.task.Task;
import builder.ui.contacts.ContactsActivity;
import builder.ui.main.MainActivity;
import builder.view.PictureLayout;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.lorrabex.GlobalVar;
import com.lorrabex.bean.User;
import com.solsalio.kl.R;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A new task from the add button of the task tab: demands, executor, deadline, assistants and a
 * picture, and the inputs the screen refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskAddTest {
	private Application app;
	private User executor, helper, me;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		executor = signIn(app, "李施工");
		helper = signIn(app, "赵资料");
		// me is signed in last and is expected as the saved task's sponsor.
		me = signIn(app, "王监理");
	}

	/** The task tab of the main screen, then its add button, as a user opens the new task screen. */
	private TaskAddActivity openAdd(MainActivity main) {
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// The idle lets tab 3 finish loading before its add button is looked up.
		idle();
		main.findViewById(R.id.ibtn_add).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(TaskAddActivity.class.getName(), intent.getComponent().getClassName());
		// The add screen is built from the intent the add button fired, as a user would reach it.
		TaskAddActivity add = Robolectric.buildActivity(TaskAddActivity.class, intent).setup().get();
		idle();
		return add;
	}

	/** Taps the deadline box, picks the day in the date picker and taps its done button. */
	private void pickDeadline(TaskAddActivity add, Calendar day) {
		// Tapping the box shows the date picker fragment under START_DATEPICKER_TAG. The lookup
		// below then finds it, or returns null if none was shown.
		add.findViewById(R.id.et_dead_date).performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) add.getSupportFragmentManager()
				.findFragmentByTag(TaskAddActivity.START_DATEPICKER_TAG);
		picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		// The picked day is only applied once the picker's done button is tapped.
		picker.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
		idle();
	}

	@Test
	public void createsTheTaskWithExecutorDeadlineAssistantsAndPicture() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		TaskAddActivity add = openAdd(main);
		assertEquals("新建任务", text(add, R.id.tv_title));

		((EditText) add.findViewById(R.id.et_demands)).setText("复核3号楼钢筋隐蔽验收资料");

		add.findViewById(R.id.et_executor).performClick();
		Intent contacts = shadowOf(app).getNextStartedActivity();
		assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());
		// Type 1 asks ContactsActivity for a single contact. That screen is never built: pickUser
		// sends its answer broadcast directly.
		assertEquals(1, contacts.getIntExtra("Type", -1));
		TaskData.pickUser(app, executor);
		// The executor box shows the picked user's name.
		assertEquals("李施工", text(add, R.id.et_executor));

		Calendar due = TaskData.daysFromToday(5);
		pickDeadline(add, due);
		// The expected text uses the same YMD_FORMAT the screen uses.
		String dueText = GlobalVar.YMD_FORMAT.format(due.getTime());
		assertEquals(dueText, text(add, R.id.et_dead_date));

		// The assistant grid sits inside layout_assistant; its last cell is the add cell.
		GridView assistants = (GridView) add.findViewById(R.id.layout_assistant).findViewById(R.id.gridview);
		TaskData.lastCell(assistants).performClick();
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(ContactsActivity.class.getName(), pick.getComponent().getClassName());
		// Type 2 asks for several contacts at once.
		assertEquals(2, pick.getIntExtra("Type", -1));
		TaskData.pickUsers(app, helper);
		// Two cells: the picked helper plus the add cell.
		assertEquals(2, assistants.getAdapter().getCount());

		// A 40 by 30 PNG file filled with one colour.
		File photo = TaskData.image("rebar", 0x3366cc);
		TaskData.addFromGallery(add, photo);
		// Before saving, the picture grid holds the file's local absolute path.
		assertEquals(photo.getAbsolutePath(),
				((PictureLayout) add.findViewById(R.id.layout_picture)).getPictures().get(0));

		add.findViewById(R.id.ibtn_confirm).performClick();
		idle();

		assertEquals("新建任务成功!", TaskData.alert().getTitleText());
		// No dialog from the upload may stay open once saving is done.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog) {
				assertFalse("the upload's progress dialog is closed", d.isShowing());
			}
		}

		Task task = TaskData.find(app, "复核3号楼钢筋隐蔽验收资料");
		assertNotNull(task);
		assertEquals(Integer.valueOf(0), task.status);
		assertEquals(executor.getObjectId(), task.executor.getObjectId());
		assertEquals(me.getObjectId(), task.sponsor.getObjectId());
		// The deadline is stored as the picked day with a zero time part.
		assertEquals(dueText + " 00:00:00", task.endDate.getDate());
		assertEquals(1, task.attachment.size());
		Files picture = TaskData.file(app, task.attachment.get(0).getObjectId());
		// The Files row keeps the local file's name, an http URL from the upload, and me as owner.
		assertEquals(photo.getName(), picture.name);
		assertTrue(picture.url.startsWith("http://"));
		assertEquals(me.getObjectId(), picture.user.getObjectId());
		assertEquals(Arrays.asList("赵资料"), TaskData.assistants(app, task));

		// "task.list.update" has reloaded the assigned page of the task tab behind this screen.
		boolean sent = false;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// The |= keeps sent true once any broadcast matches, whatever its position.
			sent |= "task.list.update".equals(i.getAction());
		}
		assertTrue(sent);
		// Page 1 is the assigned page, where the new task comes first.
		ListView assigned = TaskData.page(main, 1);
		assertEquals("复核3号楼钢筋隐蔽验收资料", TaskData.rowTexts(assigned, R.id.tv_demands).get(0));

		TaskData.confirmAlert();
		// Confirming the success alert closes the screen.
		assertTrue(add.isFinishing());
	}

	@Test
	public void refusesEmptyDemandsNoExecutorNoDeadlineAndADeadlineBeforeToday() {
		// Built without an intent, since only validation is tested here.
		TaskAddActivity add = Robolectric.buildActivity(TaskAddActivity.class).setup().get();
		idle();

		// Each confirm shows only the first failing check, in this order: demands, executor,
		// deadline, then a deadline before today.
		add.findViewById(R.id.ibtn_confirm).performClick();
		idle();
		assertEquals("请填写任务要求", message(add));

		((EditText) add.findViewById(R.id.et_demands)).setText("整理监理月报");
		add.findViewById(R.id.ibtn_confirm).performClick();
		idle();
		assertEquals("请选择任务执行人", message(add));

		// The broadcast alone sets the executor; ContactsActivity never opens.
		TaskData.pickUser(app, executor);
		add.findViewById(R.id.ibtn_confirm).performClick();
		idle();
		assertEquals("请选择任务截止时间", message(add));

		// Yesterday is picked so that only the before-today check fails.
		pickDeadline(add, TaskData.daysFromToday(-1));
		add.findViewById(R.id.ibtn_confirm).performClick();
		idle();
		assertEquals("截止日期不能早于今天", message(add));

		// No Task is saved after any refused confirm, and the screen stays open.
		assertEquals(0, TaskData.count(app));
		assertFalse(add.isFinishing());
	}
}
