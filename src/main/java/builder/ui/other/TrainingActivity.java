/*
 * Shows a training-record form for a project, blank for a new record or loaded from the Bmob
 * backend when an ID extra is given. init reads the intent extras and, for an existing record,
 * starts asynchronous queries for the fields, the attendee users and the attached files. The type
 * is picked from a string-array dialog and kept as a 1-based code in mType, where 0 means none
 * chosen. Confirm either updates place and content of an existing record or saves a new one. A new
 * save with pictures goes through the inherited uploadFiles, and the overridden
 * picutureUploadComplete feeds the uploaded Files into the same save.
 */
package builder.ui.other;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import buider.bean.project.Files;
import buider.bean.project.Project;

import builder.bean.daily.Training;
import builder.ui.base.PictureActivity;
import builder.utils.DateUtils;
import builder.utils.DialogUtils;
import builder.view.PictureLayout;
import builder.view.UserLayout;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.datatype.BmobRelation;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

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

public class TrainingActivity extends PictureActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener {
	private EditText et_training_date, et_type, et_place, et_training_content;
	private ImageButton ibtn_confirm;
	private UserLayout layout_attendee;
	private DatePickerDialog mDatePickerDialog;
	/**
	 * mId is the objectId of an existing record, where null means a new one; mProjectId links a
	 * new record and the attendee layout to a project.
	 */
	private String mId, mProjectId = null;
	/**
	 * Type code stored with the record: the chosen dialog index plus one. It stays 0 until a type
	 * is picked, and 0 blocks addTraining.
	 */
	private int mType = 0;
	/**
	 * Set only from the CanModify extra; with a non-null mId it makes confirm update instead of
	 * add.
	 */
	private boolean mCanModify;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_training);
		initView();
		// initView must run first, because init uses the views it binds.
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		layout_attendee.release();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_type:
			selectTrainingType();
			break;
		case R.id.et_training_date:
			selectTrainingDate();
			break;
		// Only a non-null mId with mCanModify set updates; every other case adds a new record.
		case R.id.ibtn_confirm:
			if (mId == null || !mCanModify)
				addTraining();
			else
				updateTraining();
			break;
		}
	}
	
	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year,
			int month, int day) {
		Date dt;
		try {
			// The picker's month is zero-based, so index 0 is written as 1. Re-formatting through
			// YMD_FORMAT keeps the field in the pattern that addTraining parses later.
			dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (month + 1) + "-"
					+ day);
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}
		et_training_date.setText(GlobalVar.YMD_FORMAT.format(dt));
	}

	@Override
	public void picutureUploadComplete(List<Files> attachment) {
		// Receives the uploaded Files and saves the record with them as attachments.
		addTraining(attachment);
	}

	private void initView() {
		setTitle("培训");
		et_training_date = (EditText) findViewById(R.id.et_training_date);
		et_type = (EditText) findViewById(R.id.et_type);
		et_place = (EditText) findViewById(R.id.et_place);
		et_training_content = (EditText) findViewById(R.id.et_training_content);
		ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
		layout_attendee = (UserLayout) findViewById(R.id.layout_attendee);
		layout_picture = (PictureLayout) findViewById(R.id.layout_picture);

		// set listeners
		et_training_date.setOnClickListener(this);
		et_type.setOnClickListener(this);
		ibtn_confirm.setOnClickListener(this);
	}

	private void init() {
		mId = getIntent().getStringExtra("ID");
		mProjectId = getIntent().getStringExtra("ProjectId");
		mCanModify = getIntent().getBooleanExtra("CanModify", false);
		// The attendee layout gets the project ID before any user is picked or loaded.
		layout_attendee.setProjectId(mProjectId);

		et_training_date.setText(DateUtils.getDateOfToday());
		if (mId != null) {
			// For an existing record the attendee list is hidden until queryAttendee fills and
			// shows it. Date and type become fixed because their click handlers are removed.
			layout_attendee.setVisibility(View.GONE);
			et_training_date.setOnClickListener(null);
			et_type.setOnClickListener(null);
			queryTrainingDetail();
			queryAttendee();
			queryAttachment();
            // Only place and content need locking here, since type and date already lost their
            // pickers above. The confirm visibility set in this branch is the final state for
            // existing records.
            if (!mCanModify) {
                ibtn_confirm.setVisibility(View.GONE);
                et_place.setFocusable(false);
                et_training_content.setFocusable(false);
            } else
            	ibtn_confirm.setVisibility(View.VISIBLE);
		}

		// Pictures can be added only for a new record; existing ones just show what
		// queryAttachment loads.
		boolean canEdit = mId == null;
		layout_picture.setUpload(this, canEdit);
	}

	private void selectTrainingDate() {
		Calendar calendar = Calendar.getInstance();
		mDatePickerDialog = DatePickerDialog.newInstance(
				TrainingActivity.this, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				false);
		mDatePickerDialog.setVibrate(false);
		// The picker opens on today, with years limited to 1985 through 2028.
		mDatePickerDialog.setYearRange(1985, 2028);
		mDatePickerDialog.setCloseOnSingleTapDay(false);
		mDatePickerDialog.show(getSupportFragmentManager(),
				BuildConstants.DATEPICKER_TAG);
	}

	private void selectTrainingType() {
		final String[] typeArray = getResources().getStringArray(
				R.array.training_type);
		DialogUtils.getAlertDialog(TrainingActivity.this, true).setItems(
				typeArray, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						et_type.setText(typeArray[which]);
						// Dialog index 0 becomes type 1, index 1 becomes type 2, and so on.
						// queryTrainingDetail maps codes 1 to 3 back to fixed labels and any other
						// code to a catch-all label.
						mType = which + 1;
					}
				}).show();
	}

	/**
	 * Writes only place and content to the record with mId, checking content first and then place;
	 * date, type, attendees and attachments stay as stored.
	 */
	private void updateTraining() {
		if (TextUtils.isEmpty(et_training_content.getText().toString())) {
			showErrorMessage("培训内容不能为空");
		} else if (TextUtils.isEmpty(et_place.getText().toString())) {
			showErrorMessage("培训地点不能为空");
		} else {
			Training training = new Training();
			training.place = et_place.getText().toString();
			training.content = et_training_content.getText().toString();
			training.update(this, mId, new UpdateListener() {

				@Override
				public void onFailure(int error, String msg) {
					ShowToast("修改发生错误:" + msg);
				}

				@Override
				public void onSuccess() {
					showSuccessDialog("恭喜! 培训修改成功", "返回上级页面完成审核");
				}
			});
		}
	}

	/**
	 * Checks run in order: type, place, content, then at least one attendee. The first failing
	 * check shows its message and nothing is saved. A picture list of exactly one entry counts as
	 * nothing to upload.
	 */
	private void addTraining() {
		if (mType == 0) {
			showErrorMessage("请选择培训类别");
		} else if (TextUtils.isEmpty(et_place.getText().toString())) {
			showErrorMessage("培训地点不能为空");
		} else if (TextUtils.isEmpty(et_training_content.getText().toString())) {
			showErrorMessage("培训内容不能为空");
		} else if (!layout_attendee.hasUsers()) {
			showErrorMessage("请至少选择一位参加人员");
		} else if (layout_picture.getPictures().size() != 1) { //have photo to upload
			uploadFiles();
		} else
			addTraining(null);
	}
	
	/**
	 * Parses the date text back with YMD_FORMAT and aborts after logging if it fails. The user and
	 * project are sent as objectId-only pointers, and attendees and any uploaded files become
	 * relations; a null list leaves attachments unset.
	 */
	private void addTraining(List<Files> attachment) {
		Date dt = null;
		try {
			dt = GlobalVar.YMD_FORMAT.parse(et_training_date.getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}

		Training training = new Training();
		training.date = new BmobDate(dt);
		training.type = mType;
		training.place = et_place.getText().toString();
		training.content = et_training_content.getText().toString();
		User user = new User();
		// Only the objectId is copied, so a pointer is stored; this needs a logged-in user.
		user.setObjectId(BmobUser.getCurrentUser(this).getObjectId());
		training.user = user;
		Project project = new Project();
		project.setObjectId(mProjectId);
		training.project = project;
		ArrayList<User> users = layout_attendee.getUsers();
		BmobRelation attendee = new BmobRelation();
		for (User u : users)
			attendee.add(u);
		training.attendee = attendee;
		if (attachment != null) {
			BmobRelation attach = new BmobRelation();
			for (Files f : attachment)
				attach.add(f);
			training.attachment = attach;
		}
		training.save(this, new SaveListener() {
			
			@Override
			public void onSuccess() {
				// The date is read from the field, which still holds the text parsed above.
				updateDailyAudit(mProjectId, et_training_date.getText().toString());
				// Runs on both outcomes, so the upload state ends whichever way the save goes.
				pictureUploadDone();
				sendSimpleBroadcast(BuildConstants.ACTION_DAILY_DYNAMIC_UPDATE);
				showSuccessDialog("恭喜! 培训记录保存成功", getResources().getString(R.string.goback_dynamic_and_check));
			}
						
			@Override
			public void onFailure(int code, String error) {
				pictureUploadDone();
				ShowToast("保存发生错误:" + error);
			}
		});
	}

	private void queryTrainingDetail() {
		BmobQuery<Training> trainingQuery = new BmobQuery<Training>();
		trainingQuery.getObject(TrainingActivity.this, mId,
				new GetListener<Training>() {

					@Override
					public void onSuccess(Training training) {
						et_training_date.setText(DateUtils.removeHms(training.date
								.getDate()));
						et_place.setText(training.place);
						et_training_content.setText(training.content);
						// Codes 1, 2 and 3 get their own labels; 0 or any other value falls
						// through to the last label.
						if (training.type == 1)
							et_type.setText("监理部内部培训");
						else if (training.type == 2)
							et_type.setText("公司级培训");
						else if (training.type == 3)
							et_type.setText("外出培训");
						else
							et_type.setText("其他培训");
					}

					@Override
					public void onFailure(int code, String arg0) {
						ShowToast(getResources().getString(R.string.query_data_fail));
					}
				});
	}

	private void queryAttendee() {
		// 查询关联用户
		BmobQuery<User> bmobQuery = new BmobQuery<User>();
		Training training = new Training();
		training.setObjectId(mId);
		// Finds users linked through the record's attendee relation, using an objectId-only
		// pointer to name the record.
		bmobQuery.addWhereRelatedTo("attendee", new BmobPointer(training));
		bmobQuery.findObjects(TrainingActivity.this, new FindListener<User>() {

			@Override
			public void onSuccess(List<User> users) {
				// The list is shown on any success, even an empty one; errors leave it hidden as
				// init set it.
				layout_attendee.setVisibility(View.VISIBLE);
				layout_attendee.setUsers(users);
			}

			@Override
			public void onError(int arg0, String arg1) {
			}
		});
	}

	private void queryAttachment() {
		BmobQuery<Files> bmobQuery = new BmobQuery<Files>();
		Training training = new Training();
		training.setObjectId(mId);
		bmobQuery.addWhereRelatedTo("attachment", new BmobPointer(training));
		bmobQuery.findObjects(TrainingActivity.this, new FindListener<Files>() {

			@Override
			public void onSuccess(List<Files> files) {
				List<String> urls = new ArrayList<String>();
				for (Files f : files)
					urls.add(f.url);
				// Only URLs reach the picture layout, and the section is hidden when no files are
				// related.
				if (files.size() > 0) {
					layout_picture.setVisibility(View.VISIBLE);
					layout_picture.setPictures(urls);
				} else
					layout_picture.setVisibility(View.GONE);
			}

			@Override
			public void onError(int arg0, String arg1) {
			}
		});
	}

}
