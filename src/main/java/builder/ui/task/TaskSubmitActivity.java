/*
 * Serves two modes, chosen by the "Task" extra. With a Task, it shows that task's stored remark
 * and submitted pictures read-only. Without one, it lets the user write a remark, attach pictures
 * and mark the task named by the "ID" extra as status 1. The confirm button runs addTaskRecord,
 * which either calls uploadFiles or goes straight to submitTask; picutureUploadComplete also
 * passes uploaded files on to submitTask.
 */
package builder.ui.task;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import buider.bean.project.Files;

import builder.bean.task.Task;
import builder.ui.base.PictureActivity;
import builder.view.PictureLayout;

import cn.bmob.v3.listener.UpdateListener;

import com.lorrabex.BuildConstants;
import com.solsalio.kl.R;

import java.io.Serializable;
import java.util.List;

public class TaskSubmitActivity extends PictureActivity implements View.OnClickListener {
	private ImageButton ibtn_confirm;
	private EditText et_record;
	private Task mTask;
	private String mTaskId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_submit);
		initView();
		init();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_confirm:
			addTaskRecord();
			break;
		}
	}

	private void initView() {
		et_record = (EditText) findViewById(R.id.et_record);
		ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
		layout_picture = (PictureLayout) findViewById(R.id.layout_picture);
		ibtn_confirm.setOnClickListener(this);
	}

	private void init() {
		mTaskId = getIntent().getStringExtra("ID");
		mTask = (Task) getIntent().getSerializableExtra("Task");
		// In read-only mode the remark cannot take focus, and the picture area is hidden when
		// there are no stored attachments.
		if (mTask != null) {
			setTitleWithoutDoneButton("任务提交备注");
			et_record.setFocusable(false);
			et_record.setText(mTask.remark);
			if (mTask.submitAttachment != null && mTask.submitAttachment.size() > 0) {
				layout_picture.setUpload(TaskSubmitActivity.this, false);
				for (Files file : mTask.submitAttachment) {
					layout_picture.addPhoto(file.url);
				}
			} else {
				layout_picture.setVisibility(View.GONE);
			}
		} else {
			setTitle("提交任务");
			et_record.setFocusable(true);
			layout_picture.setUpload(TaskSubmitActivity.this, true);
		}
	}

	@Override
	public void picutureUploadComplete(List<Files> attachment) {
		submitTask(attachment);
	}

	private void addTaskRecord() {
		if (TextUtils.isEmpty(et_record.getText().toString())) {
			showErrorMessage("请填写任务提交备注");
			return;
		}

		// A picture count of exactly one submits with a null attachment list; any other count goes
		// through uploadFiles first.
		if (layout_picture.getPictures().size() != 1) {
			uploadFiles();
		} else {
			submitTask(null);
		}
	}

	/**
	 * Builds a fresh Task carrying status 1, the remark and the attachments, and sends it as an
	 * update of the record named by mTaskId; mTask is not touched.
	 */
	private void submitTask(List<Files> attachment) {
		Task task = new Task();
		task.status = 1;
		task.remark = et_record.getText().toString();
		task.submitAttachment = attachment;
		task.update(TaskSubmitActivity.this, mTaskId, new UpdateListener() {
			@Override
			public void onFailure(int errCode, String err) {
				// pictureUploadDone runs on failure and on success alike.
				pictureUploadDone();
				showErrorDialog("提交任务失败");
			}

			@Override
			public void onSuccess() {
				pictureUploadDone();
				// This broadcast makes TaskReceiveFragment reload its status 0 list.
				sendSimpleBroadcast(BuildConstants.ACTION_TASK_LIST_UPDATE);
				showSuccessDialog("恭喜! 提交任务成功", "该任务已办结", new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// The remark and attachments go back to the caller only once the success
						// dialog is dismissed, and the activity finishes only then.
						Intent intent = new Intent();
						intent.putExtra("Remark", et_record.getText().toString());
						intent.putExtra("SubmitFiles", (Serializable) attachment);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
		});
	}
}
