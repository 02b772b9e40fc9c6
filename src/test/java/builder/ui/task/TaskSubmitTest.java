/*
 * One Robolectric test of the submission flow: to-do list, detail, submit screen, then the detail
 * and the list again, and finally the read-only view of what was submitted. The activities are
 * built separately by the test, so each started intent is taken from the caller's shadow and each
 * result is handed back by hand with receiveResult, in the order the app would deliver them. After
 * the submit, the stored task is read back to check status, remark and attachment. openDetail and
 * viewSubmission let the read-only view be reached both from the detail used for the submit and
 * from a detail opened fresh from the store.
 */
package builder.ui.task;

import static builder.TestData.idle;
import static builder.TestData.signIn;
import static builder.ui.task.TaskData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import builder.bean.task.Task;
import builder.view.PictureLayout;

import com.lorrabex.bean.User;
import com.solsalio.kl.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The executor submits a task from its detail; the detail then shows the submission.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskSubmitTest {

	/**
	 * Opens the detail as the lists do, with the task's ID and demands; used to reopen the task
	 * after the submit.
	 */
	private static TaskDetailActivity openDetail(Application app, Task task) {
		Intent intent = new Intent(app, TaskDetailActivity.class);
		intent.putExtra("ID", task.getObjectId());
		intent.putExtra("Demands", task.demands);
		TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
		idle();
		return detail;
	}

	/** Taps "view submission" on a done task's detail and opens the screen it starts. */
	private static TaskSubmitActivity viewSubmission(TaskDetailActivity detail) {
		// The detail starts this screen with plain startActivity, so the intent comes from
		// getNextStartedActivity.
		detail.findViewById(R.id.btn_task_done).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(TaskSubmitActivity.class.getName(), intent.getComponent().getClassName());
		TaskSubmitActivity view = Robolectric.buildActivity(TaskSubmitActivity.class, intent).setup().get();
		idle();
		return view;
	}

	@Test
	public void theExecutorSubmitsARemarkAndAPictureAndTheDetailShowsTheSubmission() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		User boss = signIn(app, "赵总监");
		User worker = signIn(app, "李施工");
		// The only task: open, worker as executor; worker was signed in last and is the viewer.
		Task task = TaskData.task(app, "提交沉降观测报告", boss, worker, 0);

		// From home's to-do list.
		TaskTodoActivity todo = Robolectric.buildActivity(TaskTodoActivity.class).setup().get();
		idle();
		ListView todoList = (ListView) todo.findViewById(R.id.lv_task);
		TaskData.rows(todoList).get(0).performClick();
		// The detail is started for a result; opened is kept so the detail's result can be
		// returned to the to-do list later.
		ShadowActivity.IntentForResult opened = shadowOf(todo).getNextStartedActivityForResult();
		TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class, opened.intent).setup().get();
		idle();
		detail.findViewById(R.id.btn_handle).performClick();
		ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(TaskSubmitActivity.class.getName(), started.intent.getComponent().getClassName());
		// Request code 1 is what the detail expects when the submit screen returns.
		assertEquals(1, started.requestCode);
		TaskSubmitActivity submit = Robolectric.buildActivity(TaskSubmitActivity.class, started.intent).setup().get();
		idle();
		assertEquals("提交任务", text(submit, R.id.tv_title));

		((EditText) submit.findViewById(R.id.et_record)).setText("沉降均在允许范围内");
		File photo = TaskData.image("settlement", 0x339966);
		TaskData.addFromGallery(submit, photo);
		submit.findViewById(R.id.ibtn_confirm).performClick();
		idle();

		assertEquals("恭喜! 提交任务成功", TaskData.alert().getTitleText());
		// Every progress dialog that was shown must be closed once the upload ends.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog) {
				assertFalse("the upload's progress dialog is closed", d.isShowing());
			}
		}
		Task stored = TaskData.find(app, "提交沉降观测报告");
		// Status 1 is the done state the detail tests treat as finished.
		assertEquals(Integer.valueOf(1), stored.status);
		assertEquals("沉降均在允许范围内", stored.remark);
		assertEquals(1, stored.submitAttachment.size());
		String url = stored.submitAttachment.get(0).url;
		assertTrue(url.startsWith("http://"));

		// Confirming the success alert finishes the submit screen with RESULT_OK.
		TaskData.confirmAlert();
		assertTrue(submit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(submit).getResultCode());
		// Hands the submit result to the detail, which then switches to its done layout.
		shadowOf(detail).receiveResult(started.intent, shadowOf(submit).getResultCode(),
				shadowOf(submit).getResultIntent());
		idle();

		assertEquals(View.GONE, detail.findViewById(R.id.btn_handle).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.bottom_bar).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_task_done_status).getVisibility());

		// Back on the to-do list, the task is gone.
		detail.finish();
		shadowOf(todo).receiveResult(opened.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		idle();
		// The list reloads after the result and the submitted task no longer counts as to-do.
		assertEquals(Arrays.asList(), TaskData.rowTexts(todoList, R.id.tv_demands));
		TaskSubmitActivity view = viewSubmission(detail);
		assertEquals("任务提交备注", text(view, R.id.tv_title));
		assertEquals("沉降均在允许范围内", text(view, R.id.et_record));
		// The remark is read-only here and the confirm button is hidden.
		assertFalse(view.findViewById(R.id.et_record).isFocusable());
		assertEquals(View.GONE, view.findViewById(R.id.ibtn_confirm).getVisibility());
		assertEquals(Arrays.asList(url), ((PictureLayout) view.findViewById(R.id.layout_picture)).getPictures());

		// Opened again later, the detail reads the submission from the store.
		TaskSubmitActivity later = viewSubmission(openDetail(app, task));
		assertEquals("沉降均在允许范围内", text(later, R.id.et_record));
		assertEquals(Arrays.asList(url), ((PictureLayout) later.findViewById(R.id.layout_picture)).getPictures());
	}
}
