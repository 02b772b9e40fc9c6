/*
 * Builds and saves a new task from typed demands, an executor, a deadline, optional pictures and
 * assistants. Picking an executor opens ContactsActivity, and the chosen user comes back as a
 * broadcast that SelectUserReceiver stores in mExecutor. Confirming validates the fields, then
 * either saves at once or first uploads pictures; in that case the PictureActivity base calls
 * picutureUploadComplete, which hands the uploaded files to the save step. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package builder.ui.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import buider.bean.project.Files;

import builder.bean.task.Task;
import builder.ui.base.PictureActivity;
import builder.ui.contacts.ContactsActivity;
import builder.utils.DateUtils;
import builder.view.PictureLayout;
import builder.view.UserLayout;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobRelation;
import cn.bmob.v3.listener.SaveListener;

import com.lorrabex.BuildConstants;
import com.lorrabex.GlobalVar;
import com.lorrabex.bean.User;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.solsalio.kl.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TaskAddActivity extends PictureActivity implements DatePickerDialog.OnDateSetListener {
	public static final String START_DATEPICKER_TAG = "StartDatePicker";

	private UserLayout layout_assistant;

	private DatePickerDialog mDatePickerDialog;

	private EditText et_demands;
	private EditText et_executor;
	private EditText et_dead_date;

	private ImageButton ibtn_confirm;

	/**
	 * Stays null until a selection broadcast arrives, and addTask refuses to continue while it is
	 * null.
	 */
	private User mExecutor;

	private SelectUserReceiver mSelectUserReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_add);

		initView();
		initSelectUserReceiver();

		setTitle("新建任务");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the registerReceiver call in initSelectUserReceiver, so the receiver lives
		// exactly as long as this activity.
		unregisterReceiver(mSelectUserReceiver);
		layout_assistant.release();
	}
	
	@Override
	public void picutureUploadComplete(List<Files> attachment) {
		addTask(attachment);
	}

	public class SelectUserReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a "user" extra is ignored, so the earlier selection and the
			// executor field text stay as they were.
			User user = (User) intent.getSerializableExtra("user");
			if (user != null) {
				mExecutor = user;
				et_executor.setText(mExecutor.getUsername());
			}
		}
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year,
			int month, int day) {
		Date dt;

		try {
			// The picker's month is zero-based: choosing March arrives as month 2 and is written
			// as 3. Formatting the parsed date with the same YMD_FORMAT gives the text that
			// addTask later reads back through DateUtils.YmdStrToDate.
			dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (month + 1) + "-" + day);
		} catch (ParseException e) {
			e.printStackTrace();
			// On a parse error the deadline field keeps its previous text.
			return;
		}

		et_dead_date.setText(GlobalVar.YMD_FORMAT.format(dt));
	}

	private void initView() {
		et_demands = (EditText) findViewById(R.id.et_demands);
		et_executor = (EditText) findViewById(R.id.et_executor);
		et_dead_date = (EditText) findViewById(R.id.et_dead_date);
		ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
		layout_assistant = (UserLayout) findViewById(R.id.layout_assistant);
		// layout_picture is declared in PictureActivity and must be assigned here before any
		// upload runs.
		layout_picture = (PictureLayout)findViewById(R.id.layout_picture);
		layout_picture.setUpload(this, true);

		et_executor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectExecutor();
			}
		});

		et_dead_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectDeadDate();
			}
		});

		ibtn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addTask();
			}
		});
	}

	private void initSelectUserReceiver() {
		mSelectUserReceiver = new SelectUserReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BuildConstants.ACTION_SELECT_USER_FINISH);
		registerReceiver(mSelectUserReceiver, intentFilter);
	}

	private void selectDeadDate() {
		Calendar calendar = Calendar.getInstance();

		// The picker opens on today's date.
		mDatePickerDialog = DatePickerDialog.newInstance(this,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), false);

		mDatePickerDialog.setVibrate(false);
		mDatePickerDialog.setYearRange(1985, 2028);
		// The dialog stays open after a day is tapped, so a selection needs an explicit confirm.
		mDatePickerDialog.setCloseOnSingleTapDay(false);
		mDatePickerDialog.show(getSupportFragmentManager(), START_DATEPICKER_TAG);
	}

	private void selectExecutor() {
		// The chosen contact comes back by broadcast rather than onActivityResult, so a plain
		// startActivity is enough.
		Intent intent = new Intent(this, ContactsActivity.class);
		intent.putExtra("Type", BuildConstants.CONTACTS_TYPE_SINGLE_SELECT);
		startActivity(intent);
	}

	/**
	 * Checks demands, executor and deadline in that order and stops with a message at the first
	 * one missing. A positive result from DateUtils.compareDate of today against the deadline also
	 * stops the save.
	 */
	private void addTask() {
		if (TextUtils.isEmpty(et_demands.getText().toString())) {
			showMessage(getResources().getString(R.string.toast_error_task_demands_null));
			return;
		} else {
			if (mExecutor == null) {
				showMessage(getResources().getString(R.string.toast_error_task_executor_null));
				return;
			} else {
				if (TextUtils.isEmpty(et_dead_date.getText().toString())) {
					showMessage("请选择任务截止时间");
					return;
				} else {
					String startDate = DateUtils.getDateOfToday();
					String endDate = et_dead_date.getText().toString();

					if (DateUtils.compareDate(startDate, endDate) > 0) {
						showMessage(getResources().getString(R.string.end_date_eariler_than_start_date));
						return;
					} else {
						// When getPictures() holds exactly one entry, the task is saved with no
						// attachment. Any other count starts uploadFiles, and the save then
						// happens in picutureUploadComplete.
						if (layout_picture.getPictures().size() == 1) {
							addTask(null);
						} else {
							uploadFiles();
						}
					}
				}
			}
		}
	}

	private void addTask(List<Files> attachment) {
		Task task = new Task();
		task.demands = et_demands.getText().toString();
		task.endDate = new BmobDate(DateUtils.YmdStrToDate(et_dead_date.getText().toString()));
		task.executor = mExecutor;
		// Status 0 is shown as "in progress" by TaskAssignDoneActivity's adapter.
		task.status = 0;

		// 发布者
		User user = new User();
		// The sponsor reference carries only the current user's objectId.
		user.setObjectId(BmobUser.getCurrentUser(this).getObjectId());
		task.sponsor = user;
		
		// A null attachment, as on the direct path, leaves task.attachment unset.
		if (attachment != null) {
			task.attachment = attachment;
		}

		// 协助人
		ArrayList<User> users = layout_assistant.getUsers();
		// An empty assistant list produces an empty relation.
		BmobRelation assistant = new BmobRelation();
		for (User u : users) {
			assistant.add(u);
		}
		task.assistant = assistant;

		// Both callbacks call pictureUploadDone. On success, ACTION_TASK_LIST_UPDATE is broadcast
		// so that registered task lists can reload.
		task.save(this, new SaveListener() {
			@Override
			public void onSuccess() {
				pictureUploadDone();
				sendSimpleBroadcast(BuildConstants.ACTION_TASK_LIST_UPDATE);
				showSuccessDialog("新建任务成功!", "");
			}

			@Override
			public void onFailure(int code, String msg) {
				pictureUploadDone();
				showErrorDialog("新建任务失败");
			}
		});
	}
}
